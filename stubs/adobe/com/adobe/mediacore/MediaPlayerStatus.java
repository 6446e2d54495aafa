/* Stand-in for the Adobe player SDK's MediaPlayerStatus, written for this project; it renders nothing. */
package com.adobe.mediacore;

public enum MediaPlayerStatus {
    IDLE, INITIALIZING, INITIALIZED, PREPARING, PREPARED, PLAYING, PAUSED, SEEKING, COMPLETE, ERROR,
    RELEASED, SUSPENDED
}
