/* Stand-in for the Adobe player SDK's SizeAvailableEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface SizeAvailableEventListener extends MediaPlayerEventListener {
    void onSizeAvailable(SizeAvailableEvent event);
}
