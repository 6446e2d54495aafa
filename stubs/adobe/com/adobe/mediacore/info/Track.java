/* Stand-in for what the Adobe player SDK's AudioTrack and ClosedCaptionsTrack share, written for this project. */
package com.adobe.mediacore.info;

/** Keeps identity equals/hashCode: callers use hashCode as the track's id. */
public class Track {
    private final String name;
    private final String language;
    private final boolean isDefault;

    Track(String name, String language, boolean isDefault) {
        this.name = name;
        this.language = language;
        this.isDefault = isDefault;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
