package unnamed;

public final class ea {
    /**
     * Returned by a prepare step whose condition no longer holds.
     */
    public static final o8 d = new o8("CONDITION_FALSE");
}
