/* Stand-in for the Adobe player SDK's PlaybackRateSelectedEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface PlaybackRateSelectedEventListener extends MediaPlayerEventListener {
    void onRateSelected(PlaybackRateEvent event);
}
