package unnamed;

/**
 * A state of a pa, compared by identity.
 */
public class x9 {
}
