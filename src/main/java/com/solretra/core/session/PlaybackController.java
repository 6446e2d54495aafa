/*
 * Declares what a player offers the app: a choice of subtitle and audio tracks, the calls prepare,
 * suspend, restore and release, play and pause controls, and position and duration queries. Events
 * come back through the nested listener interfaces. All of them except ReadyListener and
 * UsageListener hand the controller back, so one listener can tell its players apart.
 */
package com.solretra.core.session;

import android.view.View;
import android.widget.MediaController;

import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.option.ContentOption;
import com.solretra.core.codes.LogCode;

import java.util.Date;
import java.util.List;

public interface PlaybackController {

	interface ReadyListener {
		void onReady();
	}

	void addStateListener(StateListener listener);

	boolean selectSubtitleTrack(ContentOption option);

	/**
	 * Audio choices are ContentItem values, the type getAudioOptions returns, while subtitle
	 * choices are ContentOption values, the type getSubtitleOptions returns.
	 */
	boolean selectAudioTrack(ContentItem option);

    /**
     * Shows or hides the subtitles.
     */
	void setSubtitlesVisible(boolean visible);

	void setErrorListener(ErrorListener listener);

	void setUsageListener(UsageListener listener);

	void setReadyListener(ReadyListener listener);

	void setInfoListener(InfoListener listener);

	void setPreparedListener(PreparedListener listener);

	void setSeekListener(SeekListener listener);

	void setProgressListener(ProgressListener listener);

	void setStartPosition(long position);

	void prepare();

	void restore();

	void suspend();

	View getVideoView();

	List<ContentOption> getSubtitleOptions();

	List<ContentItem> getAudioOptions();

	int getCurrentPosition();

	int getDuration();
	
	/**
	 * Returns the interface that android.widget.MediaController calls to play, pause and seek from
	 * its on-screen controls, so a stock MediaController can drive this player.
	 */
	MediaController.MediaPlayerControl getMediaController();
	
	boolean isPlaying();

	void pause();

	void start();

	void release();

    interface StateListener {
        /** Status broadcast when player starts playing. */
        void onStarted(PlaybackController player);

        /** Status broadcast when player pauses. */
        void onPaused(PlaybackController player);

        /** Status broadcast when player completes playing. */
        void onCompleted(PlaybackController player);
    }

    interface StopListener {
        void onStopped(PlaybackController player);
    }

    interface ErrorListener {
	    boolean onError(PlaybackController player, LogCode errorCode, int why);
    }

    interface InfoListener {
	    void onInfo(PlaybackController player);
    }

    interface ProgressListener {
        /**
         * Progress comes both as a percentage and in milliseconds.
         */
        void onProgress(PlaybackController player, int percent, int millisecs);
    }

    interface PreparedListener {
	    void onPrepared(PlaybackController player);
    }

    interface SeekListener {
	    void onSeekComplete(PlaybackController player);
    }

    /**
     * Reports one stretch of playback of a media id as a start and an end time, with no player
     * reference.
     */
    interface UsageListener {
	    void onUsage(String mediaId, Date startTime, Date endTime);
    }
}
