package unnamed;

/**
 * Adds nothing to Slot and exists only as a separate concrete type.
 */
public final class DefaultSlot extends Slot {
}
