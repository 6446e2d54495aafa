/*
 * Loads sample title 1001 through PlaybackControllerFactory into a GgvMediaPlayer and lets its
 * licence request be refused. The test then hands the wrapped MediaPlayer the title's HLS playlist
 * directly so that playback begins. The wrapped player is read by reflection, so the tests can
 * compare its status with what GgvMediaPlayer does. Each test starts from a playing title, and
 * tearDown releases the player again even after a test has released it, so release must tolerate a
 * second call.
 */
package com.solretra.playback.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItemConfig;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.MediaResource;
import com.solretra.Portal;
import com.solretra.core.codes.LogCode;
import com.solretra.core.session.PlaybackController;
import com.solretra.core.session.PlaybackControllerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GgvMediaPlayerPlaybackTest {

    private final List<LogCode> errors = new CopyOnWriteArrayList<>();
    private GgvMediaPlayer player;
    private MediaPlayer mediaPlayer;

    /**
     * Builds the player for sample title 1001 as the player screen does, and loads it to the
     * licence refusal.
     */
    @Before
    public void loadTitle() throws Exception {
        Portal.serve();
        player = (GgvMediaPlayer) PlaybackControllerFactory.create(RuntimeEnvironment.getApplication(), Portal.appData());
        mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        player.setErrorListener(new PlaybackController.ErrorListener() {
            @Override
            public boolean onError(PlaybackController p, LogCode errorCode, int why) {
                return errors.add(errorCode);
            }
        });
        // Calling start from onInfo is what makes the player play once the replaced resource is
        // ready; the wait on isPlaying below depends on it.
        player.setInfoListener(new PlaybackController.InfoListener() {
            @Override
            public void onInfo(PlaybackController p) {
                p.start();
            }
        });
        player.setStartPosition(12000);
        player.prepare();
        Portal.waitFor(() -> errors.contains(LogCode.INDIV_FAIL));
        // Behind the refusal: the title's playlist as DrmPlaybackController hands it after a licence.
        mediaPlayer.replaceCurrentResource(new MediaResource(player.appData.getMediaFileUrl(), MediaResource.Type.HLS, null),
                new MediaPlayerItemConfig(RuntimeEnvironment.getApplication()));
        Portal.waitFor(player::isPlaying);
    }

    @After
    public void tearDown() {
        player.release();
    }

    @Test
    public void titleIsRefusedThenPlaysBehindTheRefusalFromItsStart() throws Exception {
        // The position is at least 12000 because playback began at the set start position and the
        // clock has moved on since.
        assertTrue(player.getCurrentPosition() >= 12000);
        // The duration is the sum of the playlist's segment lengths as read by
        // MediaPlayer.prepareToPlay.
        assertEquals(30000, player.getDuration());
        player.pause();
        Portal.waitFor(() -> !player.isPlaying());
        player.start();
        Portal.waitFor(player::isPlaying);
    }

    @Test
    public void suspendAndRestoreFollowThePlayerAndReleaseTearsDown() throws Exception {
        player.suspend();
        assertEquals(MediaPlayerStatus.SUSPENDED, mediaPlayer.getStatus());
        // Runs the status events posted on the main looper before restore is called.
        shadowOf(Looper.getMainLooper()).idle();
        player.restore();
        // The status is PAUSED, not PLAYING, because MediaPlayer.restore brings a player that was
        // suspended while PLAYING back paused.
        assertEquals(MediaPlayerStatus.PAUSED, mediaPlayer.getStatus());

        player.release();
        assertEquals(MediaPlayerStatus.RELEASED, mediaPlayer.getStatus());
        assertNull(player.getVideoView());
        // MediaPlayer.suspend and restore throw once the player is RELEASED, so these calls pass
        // only if GgvMediaPlayer does not forward them after release or handles the exception.
        player.suspend();
        player.restore();
        assertFalse(player.isPlaying());
    }
}
