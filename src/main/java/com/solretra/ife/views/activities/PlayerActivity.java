/*
 * Plays one library title passed in by MainActivity and keeps its stored record up to date.
 * onCreate builds a PlaybackController for the item, wires its error, info and usage listeners,
 * attaches its video view and controls, then prepares playback from the saved elapsed time. The
 * info listener starts playback when the player is ready unless a cabin announcement dialog is up,
 * and the announcement listener pauses and resumes around that dialog. onPause saves the position
 * and the item to the database before suspending, onResume restores, and onDestroy releases. The
 * first playback error is mapped to a landing reason and ends this screen.
 */
package com.solretra.ife.views.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bugsnag.android.Bugsnag;
import com.solretra.core.codes.LogCode;
import com.solretra.core.playback.PlaybackControl;
import com.solretra.core.playback.PlaybackFactory;
import com.solretra.core.session.PlaybackController;
import com.solretra.core.session.PlaybackControllerFactory;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.utils.AnalyticsTracker;
import com.solretra.ife.utils.LanguageNames;
import com.solretra.ife.utils.OptionsMediaController;
import com.solretra.ife.views.MediaOptionsView;
import com.solretra.ife.views.PlayerFrameLayout;
import com.solretra.ife.views.paoverride.PaOverrideDialogFragment;

import java.util.Date;

/**
 * Video player activity.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Its activity listener is added in onCreate and removed in onDestroy, before the player is
     * released.
     */
    private final PlaybackControl paControl = PlaybackFactory.create();
    private MediaDatabase libraryDb;
    private MediaItem mediaItem;
    private PlaybackController player;
    private PlayerFrameLayout playerFrame;
    private MediaOptionsView mediaOptionsView;
    private OptionsMediaController mediaController;
    /**
     * Set while a cabin announcement holds playback; null otherwise.
     */
    private PaOverrideDialogFragment paOverrideDialog;
    /**
     * Several errors can arrive for one failure; this flag lets only the first open the landing
     * screen.
     */
    private boolean errorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_player);
        // Volume keys adjust the media stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Bugsnag.setContext(PlayerActivity.class.getSimpleName());

        libraryDb = new MediaDatabase(this);
        // The extra is required: the next line and the player setup dereference it.
        mediaItem = getIntent().getParcelableExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY");
        AnalyticsTracker.getInstance().populateSessionProperties(mediaItem.getAppData());
        // setupPlayer must run first, since setupControls uses the player and the frame it
        // assigns.
        setupPlayer();
        setupControls();
        paControl.addActivityListener(paListener);

        // Playback starts from the elapsed time kept for this title.
        player.setStartPosition(mediaItem.getPlaybackElapsedTime());
        player.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bugsnag.leaveBreadcrumb(PlayerActivity.class.getSimpleName() + ":onResume");
        AnalyticsTracker.getInstance().startLifecycle(this);
        player.restore();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugsnag.leaveBreadcrumb(PlayerActivity.class.getSimpleName() + ":onPause");
        AnalyticsTracker.getInstance().pauseLifecycle();
        // Until the title plays the player reports 0, which must not wipe the kept elapsed time.
        final int position = player.getCurrentPosition();
        if (position > 0) {
            mediaItem.setPlaybackElapsedTime(position);
        }
        // Saved on every pause, so MainActivity's library and the next start position read the
        // latest values.
        libraryDb.insert(mediaItem);
        player.suspend();
    }

    @Override
    protected void onDestroy() {
        paControl.removeActivityListener(paListener);
        if (paOverrideDialog != null) {
            // Stops the dialog's announcement polling so it does not outlive the player released
            // next.
            paOverrideDialog.stopPaCheck();
        }
        player.release();
        libraryDb.close();
        super.onDestroy();
    }

    private void setupPlayer() {
        player = PlaybackControllerFactory.create(this, mediaItem.getAppData());
        player.setErrorListener(new PlaybackController.ErrorListener() {
            @Override
            public boolean onError(PlaybackController p, final LogCode errorCode, int why) {
                // DRM errors may arrive on a worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(errorCode);
                    }
                });
                return true;
            }
        });
        // Called at PREPARED: starts playback, unless a cabin announcement holds it.
        player.setInfoListener(new PlaybackController.InfoListener() {
            @Override
            public void onInfo(PlaybackController p) {
                if (paOverrideDialog == null) {
                    p.start();
                }
            }
        });
        player.setUsageListener(new PlaybackController.UsageListener() {
            @Override
            public void onUsage(String mediaId, Date startTime, final Date endTime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaItem.setLicenseExpiry(endTime);
                        // The usage end time is stored as the item's license expiry and written to
                        // the database on the UI thread.
                        libraryDb.insert(mediaItem);
                    }
                });
            }
        });
        playerFrame = findViewById(R.id.player_frame);
        // The controller's video view fills the frame that also anchors the media controls.
        playerFrame.addView(player.getVideoView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setupControls() {
        mediaOptionsView = findViewById(R.id.media_options);
        mediaOptionsView.setOnMediaOptionSelectedListener(new MediaOptionsView.MediaOptionSelectedListener() {
            @Override
            public void onAudioTrackSelected(int selectedIndex) {
                // The index comes from the list shown by showOptions, which uses the same
                // getAudioOptions order, so both must stay in step.
                player.selectAudioTrack(player.getAudioOptions().get(selectedIndex));
                // Shown again so the panel reflects the newly selected track.
                showOptions();
            }

            @Override
            public void onSubtitleSelected(int selectedIndex) {
                player.selectSubtitleTrack(player.getSubtitleOptions().get(selectedIndex));
                // Choosing a subtitle track also turns subtitles on; onSubtitlesDisabled below
                // only hides them and keeps the selection.
                player.setSubtitlesVisible(true);
                showOptions();
            }

            @Override
            public void onSubtitlesDisabled() {
                player.setSubtitlesVisible(false);
                showOptions();
            }

            @Override
            public void onCloseRequested() {
                mediaOptionsView.setVisibility(View.GONE);
            }
        });

        mediaController = new OptionsMediaController(this);
        mediaController.setMediaPlayer(player.getMediaController());
        mediaController.setAnchorView(playerFrame);
        mediaController.setMediaOptionsListener(new OptionsMediaController.MediaOptionsListener() {
            @Override
            public void onControlsShown() {
                // The action bar appears and hides together with the playback controls.
                getSupportActionBar().show();
            }

            @Override
            public void onControlsHidden() {
                getSupportActionBar().hide();
            }

            @Override
            public void onOptionsClick() {
                // The controls are hidden so the options panel is not covered.
                mediaController.hide();
                showOptions();
            }
        });
        playerFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video brings back the playback controls.
                mediaController.show();
            }
        });
        // Showing again places the controls over the frame's new size.
        playerFrame.addSizeChangedListener(new PlayerFrameLayout.SizeChangedListener() {
            @Override
            public void onSizeChanged() {
                if (mediaController.isShowing()) {
                    mediaController.show();
                }
            }
        });
    }

    /**
     * Fills the options with the player's audio tracks and subtitles, marking the selected ones.
     */
    private void showOptions() {
        mediaOptionsView.setAudioTracks(player.getAudioOptions());
        mediaOptionsView.setSubtitles(player.getSubtitleOptions());
        mediaOptionsView.setVisibility(View.VISIBLE);
    }

    /**
     * Pauses playback behind the PA dialog while a cabin announcement is on.
     */
    private final PlaybackControl.ActivityListener paListener = new PlaybackControl.ActivityListener() {
        @Override
        public void onActive() {
            // The null check keeps repeated active signals from pausing again or stacking dialogs;
            // the listener is handed to the dialog so its poll can call onInactive.
            if (paOverrideDialog == null) {
                player.pause();
                paOverrideDialog = PaOverrideDialogFragment.newInstance(getSupportFragmentManager(), this);
                paOverrideDialog.startPaCheck();
            }
        }

        @Override
        public void onInactive() {
            // Called by the monitor and again by the dialog's poll: only the first resumes.
            if (paOverrideDialog != null) {
                paOverrideDialog.stopPaCheck();
                paOverrideDialog = null;
                // Resumes playback that was paused in onActive, or that the info listener left
                // unstarted while the dialog was up.
                player.start();
            }
        }
    };

    /**
     * Opens the landing screen for the first error and leaves the player.
     */
    private void showError(LogCode errorCode) {
        if (errorShown) {
            return;
        }
        errorShown = true;
        final Intent landingIntent = new Intent(this, LandingActivity.class);
        landingIntent.putExtra("LANDING_STATE_INTENT_EXTRA", toPlaybackError(errorCode));
        startActivity(landingIntent);
        finish();
    }

    /**
     * Translates a player error into the landing reason; for example DRM_LIC_FAIL gives
     * DRM_LICENSE_FAIL, and any code not listed gives PLAYER_ERROR.
     */
    private static LanguageNames.PlaybackError toPlaybackError(LogCode errorCode) {
        switch (errorCode) {
            case NO_WIFI:
                return LanguageNames.PlaybackError.NOWIFI;
            case METADATA_RETRIEVAL:
                return LanguageNames.PlaybackError.NOVIDEO;
            case VIDEO_SERVICE_CHECK:
                return LanguageNames.PlaybackError.NO_VIDEO_SERVICE;
            case DRM_LIC_FAIL:
                return LanguageNames.PlaybackError.DRM_LICENSE_FAIL;
            case DRM_AUTH_FAIL:
                return LanguageNames.PlaybackError.DRM_AUTH_FAIL;
            case ACCOUNTING_GRADE_LOG_FAIL:
                return LanguageNames.PlaybackError.ACC_GRADE_LOG_FAIL;
            case INDIV_FAIL:
                return LanguageNames.PlaybackError.INDIV_AUTH_FAIL;
            default:
                return LanguageNames.PlaybackError.PLAYER_ERROR;
        }
    }

    @Override
    public void onBackPressed() {
        // Goes up to the parent activity declared for this one instead of only finishing, which is
        // the default back behaviour.
        NavUtils.navigateUpFromSameTask(this);
    }
}
