/* Stand-in for the Adobe player SDK's MediaPlayerEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

/** Common supertype of every listener a MediaPlayer takes. */
public interface MediaPlayerEventListener {
}
