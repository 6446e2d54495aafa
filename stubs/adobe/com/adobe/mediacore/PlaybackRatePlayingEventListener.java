/* Stand-in for the Adobe player SDK's PlaybackRatePlayingEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface PlaybackRatePlayingEventListener extends MediaPlayerEventListener {
    void onRatePlaying(PlaybackRateEvent event);
}
