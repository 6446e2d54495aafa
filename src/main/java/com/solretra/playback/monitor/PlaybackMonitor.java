/*
 * Connects one MediaPlayer to PlaybackController listeners. The constructor registers nine player
 * event listeners and a QoS provider, and each event is passed on to the matching listener list;
 * status changes also drive a PlaybackTimer and sendAspLog records. INITIALIZED starts
 * prepareToPlay from the resume position. PREPARED sets the prepared flag, snapshots the caption
 * and audio tracks and creates a fresh timer, and later statuses start, pause or cancel that
 * timer. play requires the prepared flag, while pause, seekTo and the track methods also require
 * that the player not be in ERROR. Callers set the request time and start position, add listeners,
 * and finally call release to unregister everything.
 */
package com.solretra.playback.monitor;

import android.content.Context;

import com.adobe.mediacore.BufferEvent;
import com.adobe.mediacore.BufferPreparedEventListener;
import com.adobe.mediacore.BufferingBeginEventListener;
import com.adobe.mediacore.BufferingEndEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.MediaPlayerException;
import com.adobe.mediacore.MediaPlayerItem;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.MediaPlayerStatusChangeEvent;
import com.adobe.mediacore.PlaybackRateEvent;
import com.adobe.mediacore.PlaybackRatePlayingEventListener;
import com.adobe.mediacore.PlaybackRateSelectedEventListener;
import com.adobe.mediacore.SeekBeginEventListener;
import com.adobe.mediacore.SeekEndEventListener;
import com.adobe.mediacore.SeekEvent;
import com.adobe.mediacore.SizeAvailableEvent;
import com.adobe.mediacore.SizeAvailableEventListener;
import com.adobe.mediacore.StatusChangeEventListener;
import com.adobe.mediacore.info.AudioTrack;
import com.adobe.mediacore.info.ClosedCaptionsTrack;
import com.adobe.mediacore.qos.PlaybackInformation;
import com.adobe.mediacore.qos.QOSProvider;
import com.adobe.mediacore.utils.TimeRange;
import com.solretra.core.codes.LogCode;
import com.solretra.core.codes.SuccessCode;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;
import com.solretra.core.session.PlaybackController.ErrorListener;
import com.solretra.core.session.PlaybackController.InfoListener;
import com.solretra.core.session.PlaybackController.PreparedListener;
import com.solretra.core.session.PlaybackController.ProgressListener;
import com.solretra.core.session.PlaybackController.ReadyListener;
import com.solretra.core.session.PlaybackController.SeekListener;
import com.solretra.core.session.PlaybackController.StateListener;
import com.solretra.core.session.PlaybackController.StopListener;
import com.solretra.core.session.PlaybackTimer;
import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.item.impl.ContentItemImpl;
import com.solretra.content.model.option.ContentOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a MediaPlayer instance, forwarding its events to the registered listeners
 * and logging playback information.
 */
class PlaybackMonitor {

    private static final String LOG_TAG = "e";

    // object references
    private final PlaybackController callbacks;
    private final MediaPlayer mediaPlayer;
    /**
     * Serialized with toJsonString into every sendAspLog record, and handed to each new
     * PlaybackTimer and to its start call.
     */
    private final MediaPlayerItem2 playerInfo;
    /**
     * The lists are named for the player event that feeds them, not for their listener type:
     * sizeListeners receive onProgress with width and height, bufferListeners receive onPaused,
     * onStarted and onCompleted, seekBeginListeners receive onPrepared, and preparedListeners
     * receive onInfo.
     */
    private final List<ProgressListener> sizeListeners = new ArrayList<>();
    private final List<StateListener> bufferListeners = new ArrayList<>();
    private final List<SeekListener> seekEndListeners = new ArrayList<>();
    private final List<PreparedListener> seekBeginListeners = new ArrayList<>();
    private final List<ErrorListener> failureListeners = new ArrayList<>();
    private final List<InfoListener> preparedListeners = new ArrayList<>();
    private final List<ReadyListener> playingListeners = new ArrayList<>();
    private final List<StopListener> completeListeners = new ArrayList<>();
    /**
     * Snapshots of the current item's tracks, refreshed on each PREPARED; the getters and
     * selectors iterate these copies rather than querying the item again.
     */
    private final List<ClosedCaptionsTrack> subtitleTracks = new ArrayList<>();
    private final List<AudioTrack> audioTracks = new ArrayList<>();
    /**
     * Attached in the constructor and detached in release; its PlaybackInformation supplies the
     * metrics in getPlaybackInfo.
     */
    private final QOSProvider qosProvider;
    private final Context appContext;
    /**
     * Null until the first PREPARED; PLAYING, PAUSED and COMPLETE use it directly, so they rely on
     * a PREPARED having come first.
     */
    private PlaybackTimer session;

    // object states
    private boolean prepared = false;

    // state-related values
    private long prepareStartTime = 0;
    /**
     * Set by play(); PLAYING subtracts it from the current time to report how long playback took
     * to start after that call.
     */
    private long playStartTime = 0;
    /**
     * Defaults to 0, which makes INITIALIZED call prepareToPlay() without a position.
     */
    private long resumePosition;
    /**
     * Set by setRequestTime; PLAYING reports prepareStartTime minus this value, so both must come
     * from the same millisecond clock.
     */
    private long requestTime = 0;
    /**
     * Mirror of the last status event, returned by getStatus; isReady and isPlaying query the
     * player's live status instead.
     */
    private MediaPlayerStatus status = MediaPlayerStatus.IDLE;

    /* player status change event */
    private final StatusChangeEventListener statusListener = new StatusChangeEventListener() {

        @Override
        public void onStatusChanged(MediaPlayerStatusChangeEvent event) {
            MediaPlayerStatus update = event.getStatus();
            // Recorded before the switch, so getStatus reflects the new state even for statuses
            // the switch ignores.
            status = update;

            switch (update) {
                case ERROR:
                    if (session != null) {
                        session.cancel();
                    }
                    // getCurrentPosition returns 0 when the player is not ready, and an end of 0
                    // makes the double division yield NaN or Infinity instead of throwing. For
                    // example, position 30000 with end 120000 gives 25.0.
                    double percent = ((double) getCurrentPosition() / getEndPosition()) * 100;
                    GogoLogger.getInstance().sendAspLog("ERROR", LogCode.PLAYBACK_FAIL.getCode(), 0, playerInfo.toJsonString(),
                            "Playback failed at position " + getCurrentPosition() + " (" + percent + "%)", getPlaybackInfo());

                    // Failure listeners receive the fixed PLAYBACK_FAIL code with extra 0,
                    // whatever the underlying player error was.
                    for (ErrorListener failureListener : failureListeners) {
                        failureListener.onError(callbacks, LogCode.PLAYBACK_FAIL, 0);
                    }
                    break;

                case INITIALIZING:
                    // Start mark for the prepare time reported at PLAYING.
                    prepareStartTime = System.currentTimeMillis();
                    break;


                case INITIALIZED:
                    // Only a strictly positive start position is used, and it must be set before
                    // this status arrives to take effect.
                    if (resumePosition > 0) {
                        mediaPlayer.prepareToPlay(resumePosition);
                    } else {
                        mediaPlayer.prepareToPlay();
                    }
                    break;


                case PREPARED:
                    // Opens the gate checked by isReady, which all the control and track methods
                    // depend on.
                    prepared = true;
                    subtitleTracks.clear();
                    MediaPlayerItem currentItem = mediaPlayer.getCurrentItem();
                    if (currentItem != null) {
                        // A null current item leaves the caption list empty.
                        subtitleTracks.addAll(currentItem.getClosedCaptionsTracks());
                    }
                    // Because captions start hidden, getSubtitleOptions marks no track selected
                    // until setSubtitlesVisible(true) is called.
                    mediaPlayer.setCCVisibility(MediaPlayer.Visibility.INVISIBLE); // Disabled by default

                    audioTracks.clear();
                    audioTracks.addAll(mediaPlayer.getCurrentItem().getAudioTracks());

                    // Each PREPARED creates a new timer, replacing and releasing any earlier one.
                    if (session != null) {
                        session.release();
                    }
                    session = new PlaybackTimer(playerInfo, appContext);

                    // With no InfoListener registered, nothing reacts to PREPARED, so the case is
                    // logged at debug level and also sent as an ERROR record.
                    if (!preparedListeners.isEmpty()) {
                        for (InfoListener preparedListener : preparedListeners) {
                            preparedListener.onInfo(callbacks);
                        }

                    } else {
                        GogoLogger.getInstance().debug(LOG_TAG, "No 'mOnPreparedListener' set. This may have issues resuming playback.");
                        GogoLogger.getInstance().sendAspLog("ERROR", 0, 0, playerInfo.toJsonString(),
                                "No mOnPreparedListener set.");
                    }
                    break;


                case PLAYING:
                    // Prepare time spans the request to INITIALIZING, and play time spans the
                    // play() call to this event. For example, requestTime 1000, prepareStartTime
                    // 1400, playStartTime 5000 and now 5600 give 400, 600 and a combined 1000.
                    // Both values are narrowed to int.
                    int prepTime = (int) (prepareStartTime - requestTime);
                    int playTime = (int) (System.currentTimeMillis() - playStartTime);

                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.PREPARE_TIME_INFO.getCode(), 0, playerInfo.toJsonString(),
                            "In millis, Prepare time: " + prepTime + ", Playback time: " + playTime + ", Combined: " + (prepTime + playTime) + ".",
                            getPlaybackInfo());
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.QOS_INFO.getCode(), 0, playerInfo.toJsonString(),
                            "Playback started",  getPlaybackInfo());

                    // Requires that a PREPARED has already created the timer.
                    session.start(playerInfo);
                    // Ready listeners run on each PLAYING status event, not only the first.
                    for (ReadyListener listener : playingListeners) {
                        listener.onReady();
                    }
                    break;


                case PAUSED:
                    // PAUSED pauses the timer, while COMPLETE, SUSPENDED and ERROR cancel it.
                    session.pause();
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.QOS_INFO.getCode(), 0, playerInfo.toJsonString(),
                            "Playback paused",  getPlaybackInfo());

                    break;


                case COMPLETE:
                    // The timer is cancelled before the stop listeners run, and the completion
                    // record is logged after them.
                    session.cancel();
                    for (StopListener listener : completeListeners) {
                        listener.onStopped(callbacks);
                    }
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.QOS_INFO.getCode(), 0, playerInfo.toJsonString(),
                            "Playback completed",  getPlaybackInfo());
                    break;


                case SUSPENDED:
                    if (session != null) {
                        session.cancel();
                    }
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.QOS_INFO.getCode(), 0, playerInfo.toJsonString(),
                            "Playback suspended",  getPlaybackInfo());

                    break;


                // No action here; cleanup is done by release().
                case RELEASED:
                    break;

                default:
            }
        }
    };

    /* resolution change event */
    private final SizeAvailableEventListener sizeListener = new SizeAvailableEventListener() {
        @Override
        public void onSizeAvailable(SizeAvailableEvent event) {
            for (ProgressListener listener : sizeListeners) {
                // The event's dimensions are cast to int before they reach onProgress.
                listener.onProgress(callbacks, (int) event.getWidth(), (int) event.getHeight());
            }
        }
    };

    /* media player rate event */
    private final PlaybackRatePlayingEventListener ratePlayingListener = new PlaybackRatePlayingEventListener() {

        @Override
        public void onRatePlaying(PlaybackRateEvent playbackRateEvent) {
            // Rate events are only logged at debug level; no registered listener is notified.
            GogoLogger.getInstance().debug(LOG_TAG, "New playback rate is playing: ." + Float.toString(playbackRateEvent.getRate()));
        }
    };

    /* media player rate event */
    private final PlaybackRateSelectedEventListener rateSelectedListener = new PlaybackRateSelectedEventListener() {
        @Override
        public void onRateSelected(PlaybackRateEvent playbackRateEvent) {
            GogoLogger.getInstance().debug(LOG_TAG, "New playback rate has been selected: ." + Float.toString(playbackRateEvent.getRate()));

        }
    };

    /* media player seek event */
    private final SeekBeginEventListener seekBeginListener = new SeekBeginEventListener() {
        @Override
        public void onSeekBegin(SeekEvent seekEvent) {
            // Seek begin is reported to PreparedListener instances through onPrepared.
            for (PreparedListener listener : seekBeginListeners) {
                listener.onPrepared(callbacks);
            }
        }
    };

    /* media player seek event */
    private final SeekEndEventListener seekEndListener = new SeekEndEventListener() {
        @Override
        public void onSeekEnd(SeekEvent seekEvent) {
            for (SeekListener listener : seekEndListeners) {
                // Both seek handlers pass the controller, not the seek event, so listeners get no
                // target position.
                listener.onSeekComplete(callbacks);
            }
        }
    };


    /* media player buffer event */
    private final BufferingBeginEventListener bufferBeginListener = new BufferingBeginEventListener() {
        @Override
        public void onBufferingBegin(BufferEvent bufferEvent) {
            // On the same bufferListeners list, buffering begin maps to onPaused, buffering end to
            // onStarted, and buffer prepared to onCompleted.
            for (StateListener listener : bufferListeners) {
                listener.onPaused(callbacks);
            }
        }
    };

    /* media player buffer event */
    private final BufferingEndEventListener bufferEndListener = new BufferingEndEventListener() {
        @Override
        public void onBufferingEnd(BufferEvent bufferEvent) {
            for (StateListener listener : bufferListeners) {
                listener.onStarted(callbacks);
            }

            // Logged with the BUFFER_EMPTY code after the listeners run, once per buffering end.
            GogoLogger.getInstance().sendAspLog("INFO", LogCode.BUFFER_EMPTY.getCode(), 0, playerInfo.toJsonString(),
                    "Video buffer was empty.");
        }
    };

    /* media player buffer prepared event */
    private final BufferPreparedEventListener bufferPreparedListener = new BufferPreparedEventListener() {

        @Override
        public void onBufferPrepared() {
            for (StateListener listener : bufferListeners) {
                listener.onCompleted(callbacks);
            }
        }
    };

    /**
     * Constructor.
     * @param ctx - A context; its application context is kept.
     * @param callbacks - PlaybackController object, passed to the listeners.
     * @param mediaPlayer - MediaPlayer instance.
     * @param playerInfo - MediaPlayerItem2 instance.
     */
    public PlaybackMonitor(Context ctx, PlaybackController callbacks,
                           MediaPlayer mediaPlayer, MediaPlayerItem2 playerInfo) {
        // Only the application context is stored, so the caller's context is not kept past
        // construction.
        this.appContext = ctx.getApplicationContext();
        this.callbacks = callbacks;
        this.mediaPlayer = mediaPlayer;
        this.playerInfo = playerInfo;

        // Each listener object registered here is removed in release under the same event type, so
        // the two blocks must stay in step.
        mediaPlayer.addEventListener(MediaPlayerEvent.STATUS_CHANGED, statusListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.SIZE_AVAILABLE, sizeListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.RATE_SELECTED, rateSelectedListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.RATE_PLAYING, ratePlayingListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.SEEK_END, seekEndListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.SEEK_BEGIN, seekBeginListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.BUFFERING_BEGIN, bufferBeginListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.BUFFERING_END, bufferEndListener);
        mediaPlayer.addEventListener(MediaPlayerEvent.BUFFER_PREPARED, bufferPreparedListener);

        // The QoS provider watches the same player, and getPlaybackInfo reads its metrics for each
        // log record.
        qosProvider = new QOSProvider(appContext);
        qosProvider.attachMediaPlayer(mediaPlayer);
    }

    /**
     * Removes exactly the listeners the constructor registered and empties every listener list.
     * It releases the playback timer and detaches the QoS provider. The prepared flag and the track
     * lists are left as they are.
     */
    public final void release() {
        mediaPlayer.removeEventListener(MediaPlayerEvent.STATUS_CHANGED, statusListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.SIZE_AVAILABLE, sizeListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.RATE_SELECTED, rateSelectedListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.RATE_PLAYING, ratePlayingListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.SEEK_END, seekEndListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.SEEK_BEGIN, seekBeginListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.BUFFERING_BEGIN, bufferBeginListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.BUFFERING_END, bufferEndListener);
        mediaPlayer.removeEventListener(MediaPlayerEvent.BUFFER_PREPARED, bufferPreparedListener);

        sizeListeners.clear();
        bufferListeners.clear();
        seekEndListeners.clear();
        seekBeginListeners.clear();
        failureListeners.clear();
        preparedListeners.clear();
        playingListeners.clear();
        completeListeners.clear();
        if (session != null) {
            session.release();
        }
        qosProvider.detachMediaPlayer();

        // Set after detaching, so getStatus reports RELEASED even though the removed listener will
        // see no further events.
        status = MediaPlayerStatus.RELEASED;
    }

    /**
     * Listeners are appended without a duplicate check, so a listener added twice is called twice
     * per event.
     */
    public final void addSizeListener(ProgressListener listener) {
        sizeListeners.add(listener);
    }

    public final void addBufferListener(StateListener listener) {
        bufferListeners.add(listener);
    }

    public final void addSeekBeginListener(PreparedListener listener) {
        seekBeginListeners.add(listener);
    }

    public final void addSeekEndListener(SeekListener listener) {
        seekEndListeners.add(listener);
    }

    public final void addFailureListener(ErrorListener listener) {
        failureListeners.add(listener);
    }

    public final void addPreparedListener(InfoListener listener) {
        preparedListeners.add(listener);
    }

    public final void addPlayingListener(ReadyListener listener) {
        playingListeners.add(listener);
    }

    /**
     * Uses the player's live status, so SEEKING counts as playing; returns false before PREPARED
     * and in ERROR.
     */
    public final boolean isPlaying() {
        return isReady() &&
                (mediaPlayer.getStatus() == MediaPlayerStatus.PLAYING ||
                        mediaPlayer.getStatus() == MediaPlayerStatus.SEEKING);
    }

    public final void setRequestTime(long timeInMillis) {
        // Read at PLAYING as the start of the prepare-time span.
        requestTime = timeInMillis;
    }

    /**
     * Starts or resumes playback.
     */
    public final void play() {
        // Stamped before the checks, so a call that ends up doing nothing still moves the start
        // mark used by the next PLAYING record.
        playStartTime = System.currentTimeMillis();

        try {
            // Before PREPARED the call is ignored, so play requests made during preparation have
            // no effect.
            if (mediaPlayer != null && prepared) {
                // PREPARED, PAUSED and SUSPENDED play; COMPLETE seeks back to 0.
                switch (mediaPlayer.getStatus()) {
                    case PREPARED:
                    case PAUSED:
                    case SUSPENDED:
                        mediaPlayer.play();
                        break;

                    case COMPLETE:
                        // Seeking to 0 from COMPLETE does not call play() itself.
                        mediaPlayer.seek(0);
                        break;

                    default:
                }
            }

        } catch (MediaPlayerException e) {
            // Player exceptions are logged and swallowed, so callers get no signal that play
            // failed.
            GogoLogger.getInstance().error(LOG_TAG, "Player not started. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }
    }

    public final void pause() {
        try {
            // pause() is only called when the player is not in the COMPLETE state.
            if (isReady() && mediaPlayer.getStatus() != MediaPlayerStatus.COMPLETE) {
                mediaPlayer.pause();
            }
        } catch (MediaPlayerException e) {
            GogoLogger.getInstance().error(LOG_TAG, "Player not paused. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }
    }

    /**
     * Attempts to seek to the given offset from the start of the playback range.
     * @param offset - Offset to seek to, capped at the range's duration.
     */
    public final void seekTo(int offset) {
        try {
            if (isReady()) {
                TimeRange range = mediaPlayer.getPlaybackRange();
                // Example: begin 5000, duration 60000 and offset 70000 give dest 60000 and a seek
                // to 65000. A negative offset is not raised to 0.
                long dest = Math.min(offset, range.getDuration());
                mediaPlayer.seek(range.getBegin() + dest);
            }
        } catch (MediaPlayerException e) {
            GogoLogger.getInstance().error(LOG_TAG, "Player can't seek. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }
    }

    public final int getCurrentPosition() {
        try {
            if (isReady()) {

                // The long player time is narrowed to int; 0 is returned when not ready or on
                // error, the same value as the start position.
                return (int) mediaPlayer.getCurrentTime();
            }
        } catch (MediaPlayerException e) {
            GogoLogger.getInstance().error(LOG_TAG, "Player can't get current time. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }

        return 0;
    }

    public final int getEndPosition() {
        try {
            // Unlike getCurrentPosition, this needs only a player and not the prepared flag, so
            // the ERROR handler can read it.
            if (mediaPlayer != null) {
                return (int) mediaPlayer.getPlaybackRange().getEnd();
            }
        } catch (MediaPlayerException e) {
            GogoLogger.getInstance().debug(LOG_TAG, "Player can't get playback range. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Returns the played and buffered part of the playback range, in percent.
     * @return - Percentage of the video played or buffered.
     */
    public final int getBufferedPercent() {
        double percentBuffered = 0;

        if (mediaPlayer != null) {
            double duration = mediaPlayer.getPlaybackRange().getDuration();
            double bufferLength = mediaPlayer.getPlaybackMetrics().getBufferLength();
            // Played plus buffered time over the range duration, rounded up: 30000 plus 10000 over
            // 90000 is 44.4, reported as 45. No prepared check is made, and a zero duration makes
            // the int cast give 0 for NaN or Integer.MAX_VALUE for Infinity.
            percentBuffered = ((mediaPlayer.getCurrentTime() + bufferLength) / duration) * 100;
        }

        return (int) Math.ceil(percentBuffered);
    }

    /**
     * Indicates whether seeking has been implemented in this media player object.
     * @return - Boolean flag to indicate if seek is supported.
     */
    public static boolean canSeek() {
        // This and the other capability flags are fixed values, independent of the player's state.
        return true;
    }

    /**
     * Indicates whether pausing has been implemented in this media player object.
     * @return - Boolean flag to indicate if pause is supported.
     */
    public static boolean canPause() {
        return true;
    }

    /**
     * Indicates whether changing the playback rate has been implemented in this media player.
     * @return - Boolean flag to indicate if changing the rate is supported.
     */
    public static boolean canSetRate() {
        return true;
    }

    /**
     * Returns the default offset, which is always 0.
     * @return - The default offset.
     */
    public static int getDefaultOffset() {
        return 0;
    }

    public final List<ContentOption> getSubtitleOptions() {
        List<ContentOption> list = new ArrayList<>();

        if (isReady()) {
            for (ClosedCaptionsTrack track : subtitleTracks) {
                // A track is reported as selected only when it is the item's selected track and
                // captions are visible, so with captions hidden every option shows as unselected.
                ContentOption item = ClosedCaptionConverter.toContentOption(track,
                        track.equals(mediaPlayer.getCurrentItem().getSelectedClosedCaptionsTrack())
                        && mediaPlayer.getCCVisibility() == MediaPlayer.Visibility.VISIBLE);
                list.add(item);
            }
        }

        return list;
    }

    public final void setSubtitlesVisible(boolean isVisible) {
        if (isReady()) {
            MediaPlayer.Visibility visibility = (isVisible)
                    ? MediaPlayer.Visibility.VISIBLE
                    : MediaPlayer.Visibility.INVISIBLE;

            mediaPlayer.setCCVisibility(visibility);
            // Visibility is read back from the player, so the log reports the state the player
            // actually holds.
            if (mediaPlayer.getCCVisibility() == MediaPlayer.Visibility.VISIBLE) {
                GogoLogger.getInstance().debug(LOG_TAG, "Showing subtitles");
            } else {
                GogoLogger.getInstance().debug(LOG_TAG, "Hiding subtitles");
            }
        } else {
            GogoLogger.getInstance().warn(LOG_TAG, "Can't show/hide subtitles.  Player is not prepared or is not created");
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public final boolean selectSubtitleTrack(ContentOption option) {
        if (isReady()) {
            if (option == null) {
                // A null option means subtitles off: captions are hidden, and false is returned
                // even though the request was carried out.
                mediaPlayer.setCCVisibility(MediaPlayer.Visibility.INVISIBLE);
                return false;
            }

            for (ClosedCaptionsTrack track : subtitleTracks) {
                // Ids are built with the same converter as in getSubtitleOptions, so an option
                // taken from that list matches its track.
                ContentOption contentItem = ClosedCaptionConverter.toContentOption(track, false);

                if (option.getId().equals(contentItem.getId())) {
                    // Selecting a track does not change visibility, so captions stay hidden until
                    // setSubtitlesVisible(true) is called.
                    mediaPlayer.getCurrentItem().selectClosedCaptionsTrack(track);
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.SUBTITLE_SELECTED.getCode(), 0, playerInfo.toJsonString(),
                            "User selected subtitle language: " + option.getLanguage());
                    return true;
                }
            }
        }

        return false;
    }

    public final List<ContentItem> getAudioOptions() {
        List<ContentItem> list = new ArrayList<>();

        if (isReady()) {
            for (AudioTrack track : audioTracks) {
                boolean isSelected = track.equals(mediaPlayer.getCurrentItem().getSelectedAudioTrack());
                // The id is the track's hashCode as text; selectAudioTrack rebuilds ids the same
                // way, so an option matches the track whose hashCode produced it.
                ContentItem item = new ContentItemImpl(String.valueOf(track.hashCode()), track.getLanguage(), track.getName(),
                        track.isDefault(), isSelected);
                list.add(item);
            }
        }

        return list;
    }

    @SuppressWarnings("UnusedReturnValue")
    public final boolean selectAudioTrack(ContentItem option) {
        if (isReady()) {
            for (AudioTrack track : audioTracks) {
                // Only ids are compared, and the first track whose hashCode string equals the
                // option's id is selected.
                ContentItem item = new ContentItemImpl(String.valueOf(track.hashCode()), track.getLanguage(), track.getName(),
                        track.isDefault(), false);

                if (option.getId().equals(item.getId())) {
                    mediaPlayer.getCurrentItem().selectAudioTrack(track);
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.AUDIO_TRACK__SELECTED.getCode(), 0, playerInfo.toJsonString(),
                            "User selected audio track: " + option.getLanguage());
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isReady() {
        // Gate for the control and track methods, combining the prepared flag with the player's
        // live status.
        return (mediaPlayer != null) &&
                (mediaPlayer.getStatus() != MediaPlayerStatus.ERROR) &&
                prepared;
    }

    private JSONObject getPlaybackInfo() {
        // Returns null when QoS data is missing; sendAspLog then receives that null as its last
        // argument.
        if (mediaPlayer == null || qosProvider == null || qosProvider.getPlaybackInformation() == null) {
            return null;
        }

        PlaybackInformation playbackInfo = qosProvider.getPlaybackInformation();
        JSONObject playbackJson = null;

        try {
            // The object is assigned before any put, so a JSONException returns the fields written
            // so far rather than null.
            playbackJson = new JSONObject();

            // Millisecond values are converted to seconds, for example 2500 becomes 2.5;
            // emptyBufferCount and droppedFrames stay raw counts.
            playbackJson.put("timeToLoad", playbackInfo.getTimeToLoad() / (double) 1000);
            playbackJson.put("timeToPrepare", playbackInfo.getTimeToPrepare() / (double) 1000);
            playbackJson.put("timeToStart", playbackInfo.getTimeToStart() / (double) 1000);
            playbackJson.put("durationWatched", mediaPlayer.getCurrentTime() / (double) 1000);
            playbackJson.put("bufferTime", playbackInfo.getBufferTime() / (double) 1000);
            playbackJson.put("bufferLength", playbackInfo.getBufferLength() / (double) 1000);
            playbackJson.put("bufferingTime", playbackInfo.getBufferingTime() / (double) 1000);
            playbackJson.put("emptyBufferCount", playbackInfo.getEmptyBufferCount());
            playbackJson.put("droppedFrames", playbackInfo.getDroppedFrameCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return playbackJson;
    }

    /**
     * Sets the position playback is prepared from once the player is initialized.
     * @param startPosition - Playback start position; used only when greater than 0.
     */
    public final void setStartPosition(long startPosition) {
        // Read when INITIALIZED arrives, so a call after that point has no effect on the current
        // preparation.
        resumePosition = startPosition;
    }

    /**
     * Returns the status of the media player.
     * @return - One of the MediaPlayerStatus values.
     */
    public final MediaPlayerStatus getStatus() {
        // Last status seen in the player's events: IDLE before the first event and RELEASED after
        // release. It can differ from the player's own getStatus, which isPlaying uses.
        return status;
    }
}
