/* Stand-in for the Adobe player SDK's QOSProvider, written for this project; it renders nothing. */
package com.adobe.mediacore.qos;

import android.content.Context;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerStatus;

/**
 * Measures from the attached player's status times: load is INITIALIZING to INITIALIZED, prepare
 * is PREPARING to PREPARED, start is PREPARED to the first PLAYING.
 */
public class QOSProvider {
    private MediaPlayer mediaPlayer;

    public QOSProvider(Context context) {
    }

    public void attachMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void detachMediaPlayer() {
        this.mediaPlayer = null;
    }

    /** Null until the attached player has played. */
    public PlaybackInformation getPlaybackInformation() {
        if (mediaPlayer == null || mediaPlayer.getStatusTime(MediaPlayerStatus.PLAYING) == 0) {
            return null;
        }
        return new PlaybackInformation(
                between(MediaPlayerStatus.INITIALIZING, MediaPlayerStatus.INITIALIZED),
                between(MediaPlayerStatus.PREPARING, MediaPlayerStatus.PREPARED),
                between(MediaPlayerStatus.PREPARED, MediaPlayerStatus.PLAYING));
    }

    private long between(MediaPlayerStatus from, MediaPlayerStatus to) {
        return mediaPlayer.getStatusTime(to) - mediaPlayer.getStatusTime(from);
    }
}
