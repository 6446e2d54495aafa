/* Stand-in for the Adobe player SDK's BufferingBeginEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface BufferingBeginEventListener extends MediaPlayerEventListener {
    void onBufferingBegin(BufferEvent event);
}
