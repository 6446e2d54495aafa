/* Stand-in for the Adobe player SDK's Version, written for this project; it renders nothing. */
package com.adobe.mediacore;

public final class Version {

    public static String getVersion() {
        return "stand-in 1.0 (renders nothing)";
    }

    public static String getAPIVersion() {
        return "stand-in 1.0";
    }
}
