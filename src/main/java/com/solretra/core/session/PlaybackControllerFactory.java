package com.solretra.core.session;

import android.content.Context;

import com.solretra.playback.monitor.GgvMediaPlayer;

@SuppressWarnings("unused")
public class PlaybackControllerFactory {

	/**
	 * Create a PlaybackController instance.
	 *
	 * @param context the application context
	 * @param appData content JSON in URL encoded format
	 * @return PlaybackController instance
	 */
	public static PlaybackController create(Context context, String appData) throws IllegalArgumentException{
            return new GgvMediaPlayer(context,appData,null,null);
	}

}
