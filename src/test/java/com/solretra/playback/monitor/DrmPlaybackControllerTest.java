/*
 * Drives DrmPlaybackController and DrmHelper against served content and checks what reaches their
 * listeners. The first test calls preAuthenticate twice on one controller. Errors come back
 * through the ErrorListener, and the static resetCount is read by reflection to see whether the
 * DRM store was reset. The second test loads DRM metadata from a served path whose content is
 * unusable and records which DrmMetadataListener callbacks fire. Each test calls Portal.serve()
 * before anything reads app data or a URL.
 */
package com.solretra.playback.monitor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.drm.DRMManager;
import com.adobe.mediacore.drm.DRMMetadata;
import com.solretra.Portal;
import com.solretra.core.codes.LogCode;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrmPlaybackControllerTest {

    @Test
    public void refusalResetsOnceAndRetriesThenReportsIndivFail() throws Exception {
        Portal.serve();
        // resetCount is static, so it is set to 0 here; a count left by an earlier test sharing
        // the class would break the assertion of exactly one reset.
        ReflectionHelpers.setStaticField(DrmPlaybackController.class, "resetCount", 0);
        final Context context = RuntimeEnvironment.getApplication();
        GogoLogger.init(context);
        final MediaPlayer mediaPlayer = new MediaPlayer(context);
        final DrmPlaybackController drm = new DrmPlaybackController(context, null, mediaPlayer,
                new MediaPlayerItem2(Portal.appData()));
        // A thread-safe list, since the listener may add to it while waitFor reads it from the
        // test thread.
        final List<LogCode> errors = new CopyOnWriteArrayList<>();
        drm.addErrorListener(new PlaybackController.ErrorListener() {
            @Override
            public boolean onError(PlaybackController player, LogCode errorCode, int why) {
                // List.add always returns true, so this listener always returns true.
                return errors.add(errorCode);
            }
        });

        // The first refusal resets the DRM store and tries once more; both refusals are reported.
        drm.preAuthenticate();
        Portal.waitFor(() -> errors.size() == 2);
        assertEquals(Arrays.asList(LogCode.INDIV_FAIL, LogCode.INDIV_FAIL), errors);
        // Two refusals but only one reset: the retry after the reset was refused again and
        // reported without a second reset.
        assertEquals(1, (int) ReflectionHelpers.getStaticField(DrmPlaybackController.class, "resetCount"));
        // The player was never given a resource, and the refusal path leaves its status where it
        // started.
        assertEquals(MediaPlayerStatus.IDLE, mediaPlayer.getStatus());

        // Once the store was reset, a refusal is only reported.
        errors.clear();
        drm.preAuthenticate();
        Portal.waitFor(() -> errors.size() == 1);
        assertEquals(1, (int) ReflectionHelpers.getStaticField(DrmPlaybackController.class, "resetCount"));
    }

    @Test
    public void unreadableDrmMetadataIsReportedOnlyAsAnError() throws Exception {
        Portal.serve();
        Portal.write("/media/static/players/ReferencePlayer/onprem.metadata", "authenticationMethod=NONE");
        final List<String> heard = new CopyOnWriteArrayList<>();
        DrmHelper.loadMetadata(DRMManager.getSharedManager(RuntimeEnvironment.getApplication()),
                "http://cs.video.example/media/static/players/ReferencePlayer/onprem.metadata", new DrmHelper.DrmMetadataListener() {
                    @Override
                    public void onMetadataLoadStart() {
                    }

                    @Override
                    public void onMetadataLoaded(DRMMetadata drmMetadata) {
                        heard.add("loaded");
                    }

                    @Override
                    public void onMetadataLoadError() {
                        heard.add("error");
                    }
                });
        Portal.waitFor(() -> !heard.isEmpty());
        // Leaves time for a late second callback, so the assertion proves that "error" was the
        // only callback and no "loaded" followed it.
        Thread.sleep(100);
        assertEquals(Collections.singletonList("error"), heard);
    }
}
