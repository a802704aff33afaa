package unnamed;

public final class qh {
    public static int p(int start, String text, String delimiter) {
        return text.indexOf(delimiter, start);
    }
}
