/*
 * Text checks: isNotEmpty is false for null, empty or whitespace-only strings.
 */
package ad.utils;

public class ConsentManager {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
