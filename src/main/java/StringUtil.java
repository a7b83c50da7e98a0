/**
 * Static string helpers for case-insensitive equality and ordering, a backward single-character
 * search, and splitting on a literal delimiter. split sizes its array with countOccurrences, which
 * counts matches plus one, then fills it by scanning the same non-overlapping matches left to
 * right.
 */
public class StringUtil {
    private StringUtil() {
    }

    public static boolean equalsIgnoreCase(String firstString, String secondString) {
        if (firstString == secondString) {
            return true;
        }
        // firstString must be non-null unless both are null; the length check skips the loop when
        // lengths differ.
        return secondString != null && secondString.length() == firstString.length() && compareIgnoreCase(firstString, secondString) == 0;
    }

    public static int compareIgnoreCase(String firstString, String secondString) {
        int firstLength = firstString.length();
        int secondLength = secondString.length();
        int min = Math.min(firstLength, secondLength);
        int comparison = 0;

        for (int i = 0; i < min; i++) {
            char firstChar = firstString.charAt(i);
            char secondChar = secondString.charAt(i);
            if (firstChar != secondChar) {
                if (firstChar >= 'A' && firstChar <= 'Z') {
                    // Adding a space (32) maps 'A'..'Z' onto 'a'..'z', e.g. 'B' (66) becomes 'b'
                    // (98); other ASCII is left unchanged.
                    firstChar = (char) (firstChar + ' ');
                } else if (firstChar > 127) {
                    firstChar = Character.toLowerCase(firstChar);
                }

                if (secondChar >= 'A' && secondChar <= 'Z') {
                    secondChar = (char) (secondChar + ' ');
                } else if (secondChar > 127) {
                    secondChar = Character.toLowerCase(secondChar);
                }

                if (firstChar != secondChar) {
                    // Difference of the folded chars, e.g. "apple" vs "Banana" gives 'a' - 'b' =
                    // -1.
                    comparison = firstChar - secondChar;
                    break;
                }
            }
        }

        if (comparison == 0) {
            // With an equal common prefix the shorter string sorts first: "ab" vs "abc" gives -1.
            comparison = firstLength - secondLength;
        }

        return comparison;
    }

    public static int lastIndexOfChar(String source, char target, int start, int end) {
        int result = -1;

        // Scans from end down to start, both inclusive, and must stay within the string; returns
        // -1 when nothing matches.
        for (int i = end; i >= start; i--) {
            if (source.charAt(i) == target) {
                result = i;
                break;
            }
        }

        return result;
    }

    public static String[] split(String source, String delimiter) {
        int tokenCount = countOccurrences(source, delimiter);
        String[] tokens = new String[tokenCount];

        int index = 0;
        int tokenIndex = 0;
        // An empty delimiter leaves one token holding the whole source.
        if (delimiter.length() > 0) {
            int delimiterLength = delimiter.length();

            int nextIndex;
            while ((nextIndex = source.indexOf(delimiter, index)) >= 0) {
                tokens[tokenIndex++] = source.substring(index, nextIndex);
                index = nextIndex + delimiterLength;
            }
        }

        // The text after the last match is always the final token, so "a,,b" gives ["a","","b"]
        // and "a," gives ["a",""].
        tokens[tokenIndex++] = source.substring(index, source.length());
        return tokens;
    }

    public static int countOccurrences(String source, String delimiter) {
        int count = 1;
        if (delimiter.length() > 0) {
            int delimiterLength = delimiter.length();
            // Starting at minus the delimiter length makes the first search begin at 0; each later
            // search skips the whole match, so "aaa" with "aa" counts one match.
            int index = -delimiterLength;

            while ((index = source.indexOf(delimiter, index + delimiterLength)) >= 0) {
                count++;
            }
        }

        return count;
    }

}
