/* Stand-in for the Adobe player SDK's SizeAvailableEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

public class SizeAvailableEvent {
    private final long width;
    private final long height;

    public SizeAvailableEvent(long width, long height) {
        this.width = width;
        this.height = height;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }
}
