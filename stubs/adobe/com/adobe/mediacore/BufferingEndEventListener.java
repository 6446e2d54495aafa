/* Stand-in for the Adobe player SDK's BufferingEndEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface BufferingEndEventListener extends MediaPlayerEventListener {
    void onBufferingEnd(BufferEvent event);
}
