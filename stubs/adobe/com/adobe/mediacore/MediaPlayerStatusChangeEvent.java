/* Stand-in for the Adobe player SDK's MediaPlayerStatusChangeEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

public class MediaPlayerStatusChangeEvent {
    private final MediaPlayerStatus status;

    public MediaPlayerStatusChangeEvent(MediaPlayerStatus status) {
        this.status = status;
    }

    public MediaPlayerStatus getStatus() {
        return status;
    }
}
