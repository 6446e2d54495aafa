/* Stand-in for the Adobe player SDK's SeekEndEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface SeekEndEventListener extends MediaPlayerEventListener {
    void onSeekEnd(SeekEvent event);
}
