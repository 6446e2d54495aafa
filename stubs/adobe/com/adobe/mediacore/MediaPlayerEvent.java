/* Stand-in for the Adobe player SDK's MediaPlayerEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

public enum MediaPlayerEvent {
    STATUS_CHANGED, SIZE_AVAILABLE, RATE_SELECTED, RATE_PLAYING, SEEK_BEGIN, SEEK_END,
    BUFFERING_BEGIN, BUFFERING_END, BUFFER_PREPARED, DRM_METADATA, OPERATION_FAILED
}
