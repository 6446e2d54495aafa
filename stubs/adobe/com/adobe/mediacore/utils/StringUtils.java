/* Stand-in for the Adobe player SDK's StringUtils, written for this project; it renders nothing. */
package com.adobe.mediacore.utils;

public final class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
