package unnamed;

/**
 * Holds a state that operations check before they change a list.
 */
public class pa {
    public volatile Object state;

    public final Object x() {
        return state;
    }
}
