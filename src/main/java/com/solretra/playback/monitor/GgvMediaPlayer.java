/*
 * Adapts a media player to Android's MediaController control interface and to a PlaybackController
 * interface. The constructor sets up the shared application context, a DRM service, logging and
 * the player. It then builds app-data from either a JSON string or a client and asset id pair, and
 * hands the same player and app-data to a DRM preparer and a playback monitor. prepare() loads
 * required metadata, then pre-authenticates through the preparer on the main thread and loads
 * accounting data as an optional extra. Transport, track and listener calls go to the monitor or
 * the preparer. release() tears both down and nulls the player, after which the player-dependent
 * calls skip their work.
 */
package com.solretra.playback.monitor;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.MediaPlayerException;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.NotificationEvent;
import com.adobe.mediacore.NotificationEventListener;
import com.adobe.mediacore.Version;
import com.adobe.mediacore.drm.DRMService;
import com.adobe.mediacore.drm.DefaultDRMService;
import com.adobe.mediacore.metadata.Metadata;
import com.adobe.mediacore.metadata.Notification;
import com.solretra.airborne.api.PaStatusMonitor;
import com.solretra.core.codes.LogCode;
import com.solretra.core.context.AppContext;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;
import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.option.ContentOption;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GgvMediaPlayer implements MediaController.MediaPlayerControl, PlaybackController {
    /**
     * Tag given to every logger call in this class.
     */
    static final String TAG = "c";

    /**
     * Built once in initialize() from JSON or from ids, and shared with the preparer and the
     * monitor. It stays null when parsing fails.
     */
    MediaPlayerItem2 appData;
    Context context;
    DrmPlaybackController itemPreparer;
    private PlaybackMonitor playbackMonitor;
    private MediaPlayer mediaPlayer;

    /**
     * Error listeners kept here so this class can report its own failures, such as bad app-data or
     * a failed metadata load. The same listeners are also handed to the preparer and the monitor.
     */
    private final List<PlaybackController.ErrorListener> listeners = new ArrayList<>();

    /**
     * Builds one warning line per failed operation: type, code, every metadata pair, then the
     * first inner notification only. Deeper nested notifications are not included. It is a field
     * so that release() can remove the same instance it added.
     */
    private final NotificationEventListener operationFailedListener = new NotificationEventListener() {

        @Override
        public final void onNotification(NotificationEvent event) {
            Notification notification = event.getNotification();
            Notification.Type type = notification.getType();
            StringBuilder stringBuilder = new StringBuilder();
            // The finished line reads like "[type] Player operation failed (code), k1 = v1 ::
            // Inner Notification [type](code), k2 = v2".
            stringBuilder.append("[").append(type).append("]")
                    .append(" Player operation failed (").append(notification.getCode()).append(")");
            Metadata metadata = notification.getMetadata();
            // A notification without metadata contributes only its type and code.
            if (metadata != null) {
                for (String key : metadata.keySet()) {
                    stringBuilder.append(", ").append(key).append(" = ").append(metadata.getValue(key));
                }
            }
            Notification innerNotification = notification.getInnerNotification();
            if (innerNotification != null) {
                stringBuilder.append(" :: Inner Notification").append(" [").append(innerNotification.getType()).append("](").append(innerNotification.getCode()).append(")");
                Metadata innerMetadata = innerNotification.getMetadata();
                if (innerMetadata != null) {
                    for (String key : innerMetadata.keySet()) {
                        stringBuilder.append(", ").append(key).append(" = ").append(innerMetadata.getValue(key));
                    }
                }
            }
            GogoLogger.getInstance().warn(TAG, "Operation failed with warning " + stringBuilder.toString());
        }
    };

    public GgvMediaPlayer(final Context context, final String appData, final String assetId, final String clientId) {
        // Throws unless context is set and at least one source is complete. For example, context
        // set, appData null, assetId set and clientId null makes both halves true, so it throws. A
        // null context always makes both halves true.
        if ((context == null || appData == null) && (context == null || assetId == null || clientId == null)) {
            throw new IllegalArgumentException("Invalid arguments!");
        }

        // An already-initialized AppContext wins: its context is used and the context argument is
        // ignored.
        if (AppContext.isInitialized()) {
            this.context = AppContext.getContext();

            this.initialize(appData, assetId, clientId);
        } else if (!AppContext.isInitialized() && context != null) {
            // Only the first player created before AppContext exists initializes it from its own
            // context argument.
            AppContext.init(context);
            this.context = AppContext.getContext();

            this.initialize(appData, assetId, clientId);
        } else if (!AppContext.isInitialized() && context == null) {
            notifyListenersError(LogCode.SDK_INITIALIZATION_FAILED);
        }
    }

    private void initialize(final String playerInitParamsJson, final String assetId, final String clientId) {
        DefaultDRMService drmService = new DefaultDRMService(context.getApplicationContext());
        drmService.setDRMEventListener(new DRMService.DRMEventListener() {
            @Override
            public final void onInitialized() {
                GogoLogger.getInstance().debug(TAG, "DRM manager initialized");
            }

            @Override
            public final void onError() {
            }
        });
        // Initializes the DRM service only when it is not already initialized, so a second player
        // does not initialize it again.
        if (!drmService.isInitialized()) {
            drmService.initialize();
        }

        GogoLogger.getInstance().parseMacAddress(playerInitParamsJson);
        GogoLogger.init(context);
        GogoLogger.getInstance().info(TAG, "**** GogoVisionSDK Version: 1.7.1.000 ****");
        GogoLogger.getInstance().info(TAG, "**** PSDK Version: " + Version.getVersion() + " API Version: " + Version.getAPIVersion());
        mediaPlayer = new MediaPlayer(context);
        // Registered before app-data is built, so player failures are logged from here on.
        // release() removes this same field instance.
        mediaPlayer.addEventListener(MediaPlayerEvent.OPERATION_FAILED, operationFailedListener);

        // The JSON string takes precedence, and the ids are used only when it is null. A parse
        // failure is only printed and leaves appData null.
        if (playerInitParamsJson != null) {
            try {
                appData = new MediaPlayerItem2(playerInitParamsJson);
                GogoLogger.getInstance().sendAspLog("INFO", 0, 0, appData.toJsonString(), "GGVMediaPlayer created using AppData");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (assetId != null && clientId != null) {
            try {
                appData = new MediaPlayerItem2(clientId, assetId);
                GogoLogger.getInstance().sendAspLog("INFO", 0, 0, appData.toJsonString(), "GGVMediaPlayer created using locale and logicalMediaId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Error listeners are held in the list filled by setErrorListener, so only listeners
        // already in that list hear of this.
        if (appData == null) {
            notifyListenersError(LogCode.INVALID_APP_DATA);
        }

        PaStatusMonitor.getInstance().connect();
        // The preparer and the monitor share this player and this app-data, which may be null at
        // this point.
        itemPreparer = new DrmPlaybackController(context, this, mediaPlayer, appData);
        playbackMonitor = new PlaybackMonitor(context, this, mediaPlayer, appData);
    }

    @Override
    public void prepare() {

        // The request time is stamped before the app-data check, so even a prepare that fails here
        // records it.
        playbackMonitor.setRequestTime(System.currentTimeMillis());

        // App-data that could not be read leaves nothing to load; the error listeners set by now
        // hear of it.
        if (appData == null) {
            notifyListenersError(LogCode.INVALID_APP_DATA);
            return;
        }
        appData.load(new MediaPlayerItem2.LoadListener() {
            @Override
            public final void onLoaded() {
                GogoLogger.getInstance().sendAspLog("INFO", LogCode.METADATA_RETRIEVAL.getCode(), 0, appData.toJsonString(), "Updating required player metadata complete.");

                // Posting to the main looper makes preAuthenticate run on the main thread,
                // whatever thread delivers onLoaded.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GogoLogger.getInstance().debug(TAG, "Preparing media player item: " + appData.getLogicalMediaId());
                            itemPreparer.preAuthenticate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A JSON failure during pre-authentication is reported to error
                            // listeners as a metadata retrieval error.
                            notifyListenersError(LogCode.METADATA_RETRIEVAL);
                        }
                    }
                });

                // Accounting data is optional: both its success and its failure are only logged
                // and never reach the error listeners.
                MediaPlayerItem2.LoadListener loadListener = new MediaPlayerItem2.LoadListener() {
                    @Override
                    public final void onLoaded() {
                        GogoLogger.getInstance().sendAspLog("WARN", LogCode.METADATA_RETRIEVAL.getCode(), 0, appData.toJsonString(), "Updating optional player metadata complete.");
                    }

                    @Override
                    public final void onLoadFailed(LogCode error) {
                        GogoLogger.getInstance().sendAspLog("WARN", LogCode.METADATA_RETRIEVAL.getCode(), 0, appData.toJsonString(), "Updating optional player metadata failed.");
                    }
                };
                // Started right after the pre-authentication task is posted, so it is not ordered
                // after that task.
                appData.loadAccountingData(loadListener);
            }

            @Override
            public final void onLoadFailed(LogCode error) {
                // Error listeners receive the load's own error code, while the log entry uses the
                // metadata retrieval code.
                GogoLogger.getInstance().sendAspLog("ERROR", LogCode.METADATA_RETRIEVAL.getCode(), 0, appData.toJsonString(), "Updating required player metadata failed.");
                notifyListenersError(error);
            }
        });
    }

    @Override
    public void start() {
        playbackMonitor.play();
    }

    @Override
    public void pause() {
        playbackMonitor.pause();
    }

    @Override
    public void seekTo(final int msec) {
        playbackMonitor.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return playbackMonitor.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Duration is reported as the monitor's end position.
        return playbackMonitor.getEndPosition();
    }

    @Override
    public int getBufferPercentage() {
        return playbackMonitor.getBufferedPercent();
    }

    @Override
    public boolean canPause() {
        // This and the next three checks are static calls on PlaybackMonitor, not calls on this
        // instance's monitor.
        return PlaybackMonitor.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return PlaybackMonitor.canSeek();
    }

    @Override
    public boolean canSeekForward() {
        // Forward seeking is reported from PlaybackMonitor.canSetRate().
        return PlaybackMonitor.canSetRate();
    }

    @Override
    public int getAudioSessionId() {
        // Reports PlaybackMonitor's static default offset as the audio session id.
        return PlaybackMonitor.getDefaultOffset();
    }

    @Override
    public boolean isPlaying() {
        return playbackMonitor.isPlaying();
    }

    @Override
    public View getVideoView() {
        // After release() has released the player, this returns null.
        if (mediaPlayer != null) {
            return mediaPlayer.getView();
        }
        return null;
    }

    @Override
    public void release() {
        // Teardown order: detach the DRM preparer's listeners, release the monitor, and remove the
        // failure listener before releasing the player. Nulling mediaPlayer makes getVideoView,
        // restore and suspend skip it afterwards.
        PaStatusMonitor.getInstance().disconnect();
        // Each teardown step is null-checked, so release() tolerates parts that were never
        // created.
        if (itemPreparer != null) {
            itemPreparer.clearListeners();
        }
        if (playbackMonitor != null) {
            playbackMonitor.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.removeEventListener(MediaPlayerEvent.OPERATION_FAILED, operationFailedListener);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Only the local error list is cleared here. The preparer's listeners are cleared through
        // clearListeners() above.
        listeners.clear();
    }

    @Override
    public void setInfoListener(final InfoListener listener) {
        if (playbackMonitor != null) {
            // Info listeners are registered as the monitor's prepared listeners. The setters below
            // likewise map to differently named monitor lists: seek to seek-end, prepared to
            // seek-begin, state to buffer, progress to size and ready to playing.
            playbackMonitor.addPreparedListener(listener);
        }
    }

    @Override
    public void setSeekListener(final SeekListener listener) {
        if (playbackMonitor != null) {
            playbackMonitor.addSeekEndListener(listener);
        }
    }

    @Override
    public void setPreparedListener(final PreparedListener listener) {
        if (playbackMonitor != null) {
            playbackMonitor.addSeekBeginListener(listener);
        }
    }

    @Override
    public void setErrorListener(final ErrorListener listener) {
        // The same listener goes to the preparer, the monitor and the local list, so it can hear
        // errors from all three sources.
        if (itemPreparer != null) {
            itemPreparer.addErrorListener(listener);
        }
        if (playbackMonitor != null) {
            playbackMonitor.addFailureListener(listener);
        }
        // Each call appends, so registering the same listener twice makes notifyListenersError
        // call it twice.
        listeners.add(listener);
    }

    @Override
    public void addStateListener(final StateListener listener) {
        if (playbackMonitor != null) {
            playbackMonitor.addBufferListener(listener);
        }
    }

    @Override
    public void setProgressListener(final ProgressListener listener) {
        if (playbackMonitor != null) {
            playbackMonitor.addSizeListener(listener);
        }
    }

    @Override
    public void setUsageListener(final UsageListener listener) {
        if (itemPreparer != null) {
            // Usage listeners are registered as the preparer's license listeners.
            itemPreparer.addLicenseListener(listener);
        }
    }

    @Override
    public void setReadyListener(final ReadyListener listener) {
        if (playbackMonitor != null) {
            playbackMonitor.addPlayingListener(listener);
        }
    }

    @Override
    public List<ContentOption> getSubtitleOptions() {
        // Track lists and track selection are answered entirely by the monitor.
        return playbackMonitor.getSubtitleOptions();
    }

    @Override
    public void setSubtitlesVisible(final boolean areSubtitlesVisible) {
        playbackMonitor.setSubtitlesVisible(areSubtitlesVisible);
    }

    @Override
    public boolean selectSubtitleTrack(final ContentOption option) {
        return playbackMonitor.selectSubtitleTrack(option);
    }

    @Override
    public List<ContentItem> getAudioOptions() {
        return playbackMonitor.getAudioOptions();
    }

    @Override
    public boolean selectAudioTrack(final ContentItem option) {
        return playbackMonitor.selectAudioTrack(option);
    }

    @Override
    public void setStartPosition(final long offset) {
        playbackMonitor.setStartPosition(offset);
    }

    /**
     * Restores the media player if it is currently suspended.
     */
    @Override
    public void restore() {
        try {
            // Status is read from the monitor, not the player, and restore is attempted only from
            // SUSPENDED.
            if (mediaPlayer != null && playbackMonitor != null && playbackMonitor.getStatus() == MediaPlayerStatus.SUSPENDED) {
                GogoLogger.getInstance().info(TAG, "Restoring mediaPlayer");
                mediaPlayer.restore();
            }
        } catch (MediaPlayerException e) {
            // A failure is logged and swallowed, so callers get no signal that restore did not
            // happen.
            GogoLogger.getInstance().error(TAG, "Can't restore media player. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }
    }

    /**
     * Suspends the media player unless it is in the error, released or suspended state.
     */
    @Override
    public void suspend() {
        try {
            if (mediaPlayer != null && playbackMonitor != null) {
                MediaPlayerStatus currentState = playbackMonitor.getStatus();
                // Skips players in the error, released or already suspended state. For example, a
                // PLAYING status passes all three checks and is suspended.
                if (currentState != MediaPlayerStatus.ERROR
                        && currentState != MediaPlayerStatus.RELEASED
                        && currentState != MediaPlayerStatus.SUSPENDED) {
                    GogoLogger.getInstance().info(TAG, "Suspending mediaPlayer with status " + currentState.toString());
                    mediaPlayer.suspend();
                }
            }
        } catch (MediaPlayerException e) {
            // As with restore, a failure is logged and not rethrown.
            GogoLogger.getInstance().error(TAG, "Can't suspend media player. MediaPlayerException: " + e.getErrorCode().toString());
            e.printStackTrace();
        }
    }

    private void notifyListenersError(final LogCode error) {
        // Listeners are called in the order they were added, each with 0 as the third argument. An
        // empty list means nothing is reported.
        for (ErrorListener listener : listeners) {
            listener.onError(this, error, 0);
        }
    }

    @Override
    public MediaController.MediaPlayerControl getMediaController() {
        // The class already implements MediaPlayerControl, so it serves as its own controller.
        return this;
    }
}
