/* Stand-in for the Adobe player SDK's MediaPlayerStatus, written for this project; it renders nothing. */
package com.adobe.mediacore;

/** The order matters: callers switch on the ordinals (PREPARED 4, PAUSED 6, COMPLETE 8, SUSPENDED 11). */
public enum MediaPlayerStatus {
    IDLE, INITIALIZING, INITIALIZED, PREPARING, PREPARED, PLAYING, PAUSED, SEEKING, COMPLETE, ERROR,
    RELEASED, SUSPENDED
}
