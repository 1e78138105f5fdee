package app.util;

/**
 * String joining helpers.
 */
public class TextUtil {

    public static String concat(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    /**
     * A new builder that already holds the given text, ready for more appends.
     */
    public static StringBuilder newBuilderWith(String text) {
        return new StringBuilder(text);
    }
}
