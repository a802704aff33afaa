package unnamed;

/**
 * Holds a state that operations check before they change a list.
 */
public class StateHolder {
    public volatile Object state;

    public final Object getState() {
        return state;
    }
}
