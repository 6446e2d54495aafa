/* Stand-in for the Adobe player SDK's PlaybackRateEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

public class PlaybackRateEvent {
    private final float rate;

    public PlaybackRateEvent(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }
}
