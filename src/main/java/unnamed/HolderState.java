package unnamed;

/**
 * A state of a StateHolder, compared by identity.
 */
public class HolderState {
}
