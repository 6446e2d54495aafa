/*
 * Tests PlaybackMonitor on top of a MediaPlayer whose seek calls are recorded, so the test sees
 * the positions the monitor asks for rather than those the player settles on. Setup loads the
 * title's playlist with a 12 s start position and waits for PREPARED. Nothing here calls
 * prepareToPlay, so reaching PREPARED relies on the monitor preparing the player after the
 * resource is replaced. The first test walks through the status sequence and the failure path; the
 * second covers track and subtitle selection.
 */
package com.solretra.playback.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItemConfig;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.MediaResource;
import com.solretra.Portal;
import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.item.impl.ContentItemImpl;
import com.solretra.content.model.option.ContentOption;
import com.solretra.content.model.option.impl.ContentOptionImpl;
import com.solretra.core.codes.LogCode;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackMonitorTest {

    private final List<Long> seeks = new ArrayList<>();
    private final List<LogCode> failures = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaPlayer mediaPlayer;
    private PlaybackMonitor monitor;

    /**
     * Prepares sample title 1001's playlist from 12 s, recording the seeks the monitor asks for.
     */
    @Before
    public void prepare() throws Exception {
        Portal.serve();
        GogoLogger.init(context);
        // Records every seek before passing it on, which builds the list compared at the end of
        // the first test.
        mediaPlayer = new MediaPlayer(context) {
            @Override
            public void seek(long ms) {
                seeks.add(ms);
                super.seek(ms);
            }
        };
        monitor = new PlaybackMonitor(context, null, mediaPlayer, new MediaPlayerItem2(Portal.appData()));
        monitor.addFailureListener(new PlaybackController.ErrorListener() {
            @Override
            public boolean onError(PlaybackController player, LogCode errorCode, int why) {
                return failures.add(errorCode);
            }
        });
        monitor.setStartPosition(12000);
        replace("http://cs.video.example/media/m1001/master.m3u8");
        Portal.waitFor(() -> monitor.getStatus() == MediaPlayerStatus.PREPARED);
    }

    @Test
    public void playGoesByStatusSeekIsCappedAndErrorEndsReadiness() throws Exception {
        // The start position set before the resource was replaced is already applied when the
        // player reaches PREPARED.
        assertEquals(12000, monitor.getCurrentPosition());
        playTo(MediaPlayerStatus.PLAYING);
        monitor.pause();
        Portal.waitFor(() -> monitor.getStatus() == MediaPlayerStatus.PAUSED);
        monitor.seekTo(10000);
        // 10 s of 30 s played or buffered, rounded up.
        assertEquals(34, monitor.getBufferedPercent());
        playTo(MediaPlayerStatus.PLAYING);
        // This is past the 30 s end, and the recorded seek is 30000, so the monitor caps the
        // target at the duration. A seek to the end while PLAYING schedules completion with no
        // delay.
        monitor.seekTo(90000);
        Portal.waitFor(() -> monitor.getStatus() == MediaPlayerStatus.COMPLETE);
        // Play from the end starts over.
        monitor.play();
        assertEquals(0, monitor.getCurrentPosition());
        mediaPlayer.suspend();
        Portal.waitFor(() -> monitor.getStatus() == MediaPlayerStatus.SUSPENDED);
        // Resuming from SUSPENDED reaches PLAYING without any further seek, as the seek list
        // shows.
        playTo(MediaPlayerStatus.PLAYING);
        assertEquals("[10000, 30000, 0]", seeks.toString());

        // This playlist cannot be read, so the player goes to ERROR instead of PREPARED, and the
        // monitor reports PLAYBACK_FAIL.
        replace("http://cs.video.example/media/m1001/missing.m3u8");
        Portal.waitFor(() -> monitor.getStatus() == MediaPlayerStatus.ERROR);
        assertEquals(LogCode.PLAYBACK_FAIL, failures.get(0));
        // Replacing the resource reset the player's position to 0, and with no current item there
        // are no tracks to list or select.
        assertEquals(0, monitor.getCurrentPosition());
        assertTrue(monitor.getAudioOptions().isEmpty() && monitor.getSubtitleOptions().isEmpty());
        assertFalse(monitor.selectAudioTrack(new ContentItemImpl("x", "eng", "English", true, false)));
    }

    @Test
    public void tracksAreSelectedByIdAndSubtitlesShowOnlyWhenVisible() {
        final List<ContentItem> audio = monitor.getAudioOptions();
        assertTrue(audio.get(0).isSelected());
        // An option whose id is not among the listed options is refused.
        assertFalse(monitor.selectAudioTrack(new ContentItemImpl("other", "spa", "Spanish", false, false)));
        assertTrue(monitor.selectAudioTrack(audio.get(1)));
        assertFalse(monitor.getAudioOptions().get(0).isSelected());
        assertTrue(monitor.getAudioOptions().get(1).isSelected());

        final List<ContentOption> subtitles = monitor.getSubtitleOptions();
        assertFalse(monitor.selectSubtitleTrack(new ContentOptionImpl("other", "fra", "French", false, false)));
        assertTrue(monitor.selectSubtitleTrack(subtitles.get(1)));
        // The subtitle selection succeeds but is not shown as selected while subtitles are hidden;
        // it shows once setSubtitlesVisible(true) is called.
        assertFalse(monitor.getSubtitleOptions().get(1).isSelected());
        monitor.setSubtitlesVisible(true);
        assertTrue(monitor.getSubtitleOptions().get(1).isSelected());
        // Null turns subtitles off: the call returns false yet clears the selection.
        assertFalse(monitor.selectSubtitleTrack(null));
        assertFalse(monitor.getSubtitleOptions().get(1).isSelected());
    }

    private void replace(String playlist) {
        mediaPlayer.replaceCurrentResource(new MediaResource(playlist, MediaResource.Type.HLS, null), new MediaPlayerItemConfig(context));
    }

    private void playTo(MediaPlayerStatus status) throws Exception {
        monitor.play();
        Portal.waitFor(() -> monitor.getStatus() == status);
    }
}
