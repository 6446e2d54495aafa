/* Stand-in for the Adobe player SDK's ClosedCaptionsTrack, written for this project; it renders nothing. */
package com.adobe.mediacore.info;

public class ClosedCaptionsTrack extends Track {
    public ClosedCaptionsTrack(String name, String language, boolean isDefault) {
        super(name, language, isDefault);
    }
}
