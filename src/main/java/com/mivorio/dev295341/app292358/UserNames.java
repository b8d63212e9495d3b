/*
 * Normalizes screen names by removing leading at-signs and the surrounding whitespace.
 */
package com.mivorio.dev295341.app292358;

public final class UserNames {

    /**
     * Convert a @name into just name
     */
    public static String stripAtPrefix(String screenName) {
        String cleanedName = screenName;

        // Null or empty input comes back unchanged. Example: " @@bob " trims to "@@bob", the loop
        // stops at index 2, and "bob" remains. "@ bob" also gives "bob" because of the second
        // trim.
        if (screenName != null && !screenName.equals("")) {
            cleanedName = screenName.trim();

            if (cleanedName != null) {
                int i = 0;

                while (i < cleanedName.length() && cleanedName.charAt(i) == '@') {
                    ++i;
                }

                cleanedName = cleanedName.substring(i).trim();
            }
        }

        return cleanedName;
    }

}
