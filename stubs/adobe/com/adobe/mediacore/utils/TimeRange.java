/* Stand-in for the Adobe player SDK's TimeRange, written for this project; it renders nothing. */
package com.adobe.mediacore.utils;

public class TimeRange {
    private final long begin;
    private final long end;

    public TimeRange(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    public long getBegin() {
        return begin;
    }

    public long getEnd() {
        return end;
    }

    public long getDuration() {
        return end - begin;
    }
}
