/* Stand-in for the Adobe player SDK's StatusChangeEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface StatusChangeEventListener extends MediaPlayerEventListener {
    void onStatusChanged(MediaPlayerStatusChangeEvent event);
}
