/* Stand-in for the Adobe player SDK's BufferPreparedEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface BufferPreparedEventListener extends MediaPlayerEventListener {
    void onBufferPrepared();
}
