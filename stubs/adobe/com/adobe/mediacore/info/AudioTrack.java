/* Stand-in for the Adobe player SDK's AudioTrack, written for this project; it renders nothing. */
package com.adobe.mediacore.info;

public class AudioTrack extends Track {
    public AudioTrack(String name, String language, boolean isDefault) {
        super(name, language, isDefault);
    }
}
