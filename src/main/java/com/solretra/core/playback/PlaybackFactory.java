/*
 * Supplies PlaybackControl objects; each call returns a new PlaybackControlImpl.
 */
package com.solretra.core.playback;

import com.solretra.core.playback.impl.PlaybackControlImpl;

public class PlaybackFactory {

	public static PlaybackControl create() {
		return new PlaybackControlImpl();
	}

}
