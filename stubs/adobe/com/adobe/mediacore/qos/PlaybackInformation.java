/* Stand-in for the Adobe player SDK's PlaybackInformation, written for this project; it renders nothing. */
package com.adobe.mediacore.qos;

/** Times in ms; the stand-in has no buffer or frames, so the other values are 0. */
public class PlaybackInformation {
    private final long timeToLoad;
    private final long timeToPrepare;
    private final long timeToStart;

    public PlaybackInformation(long timeToLoad, long timeToPrepare, long timeToStart) {
        this.timeToLoad = timeToLoad;
        this.timeToPrepare = timeToPrepare;
        this.timeToStart = timeToStart;
    }

    public long getTimeToLoad() {
        return timeToLoad;
    }

    public long getTimeToPrepare() {
        return timeToPrepare;
    }

    public long getTimeToStart() {
        return timeToStart;
    }

    public long getBufferTime() {
        return 0;
    }

    public long getBufferLength() {
        return 0;
    }

    public long getBufferingTime() {
        return 0;
    }

    public long getEmptyBufferCount() {
        return 0;
    }

    public long getDroppedFrameCount() {
        return 0;
    }
}
