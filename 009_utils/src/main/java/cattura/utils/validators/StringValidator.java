/*
 * Case-insensitive string comparisons and a fallback to a default, built on Validate's rule that a
 * valid string is non-null and non-empty.
 */
package cattura.utils.validators;

public class StringValidator {
    public static boolean isValidAndEqual(String... $strings) {
        // The && short-circuits, so isEqual only runs once every argument is non-null and
        // non-empty.
        return Validate.isValid($strings) && isEqual($strings);
    }

    public static boolean isWithin(String $source, String... $targets) {
        if ($targets == null || $targets.length == 0) {
            return false;
        }
        for (String target : $targets) {
            // $source must be non-null because it receives the call; a null target simply fails to
            // match.
            if ($source.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    // Compares the first half of the arguments pairwise (ignoring case) with the second half.
    public static boolean isEqual(String... $strings) {
        if ($strings == null || $strings.length == 0 || $strings.length % 2 != 0) {
            return false;
        }
        final int halfOfLength = $strings.length / 2;
        for (int i = 0; i < halfOfLength; i++) {
            // First-half elements must be non-null since they receive the call; ("A","b","a","B")
            // is true.
            if (!$strings[i].equalsIgnoreCase($strings[i + halfOfLength])) {
                return false;
            }
        }
        return true;
    }

    public static String sanitize(String $string, String $defaultString) {
        // An empty string falls back to the default as well as null.
        return Validate.isValid($string)
               ? $string
               : $defaultString;
    }
}
