package unnamed;

/**
 * Adds nothing to cc and exists only as a separate concrete type.
 */
public final class DefaultSlot extends cc {
}
