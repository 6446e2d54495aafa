/* Stand-in for the Adobe player SDK's SeekBeginEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface SeekBeginEventListener extends MediaPlayerEventListener {
    void onSeekBegin(SeekEvent event);
}
