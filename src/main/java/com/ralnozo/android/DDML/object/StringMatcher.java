package com.ralnozo.android.DDML.object;

public class StringMatcher {

    /**
     * boolean match(String value, String keyword)
     *
     * @param value
     * @param keyword
     * @return true if keyword matches value at the first position in value
     * where keyword's first character occurs; false otherwise
     */


    public static boolean match(String value, String keyword) {
        // Example: match("aab", "ab") is false. The first 'a' starts the match, 'a' vs 'b' then
        // breaks, and later positions are never retried.
        boolean result = false;

        if (value != null && keyword != null && keyword.length() <= value.length()) {
            int valueIndex = 0;
            int keywordIndex = 0;

            while (valueIndex < value.length() && keywordIndex < keyword.length()) {
                int v = value.charAt(valueIndex);
                int k = keyword.charAt(keywordIndex);
                if (v == k) {
                    valueIndex++;
                    keywordIndex++;
                } else if (keywordIndex > 0) {
                    break;
                } else {
                    valueIndex++;
                }
            }

            // An empty keyword always matches when value is non-null, because the loop never runs.
            if (keywordIndex == keyword.length()) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }
}
