/*
 * Plays sample title 1001 in PlayerActivity and checks the refusal landing, playback and saved
 * position, the player controls, track options and PA handling. openTitle builds the title from
 * Portal.appData, stores it at 12 s elapsed, creates the activity and attaches an error listener
 * to its PlaybackController before the rest of the lifecycle runs. It then waits for two licence
 * errors. playBehindRefusal hands the media player the title's playlist directly, so tests can
 * play despite the refusal. The player and mediaPlayer fields are read by reflection, so renaming
 * them breaks these tests.
 */
package com.solretra.ife.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerItemConfig;
import com.adobe.mediacore.MediaPlayerStatus;
import com.adobe.mediacore.MediaResource;
import com.solretra.Portal;
import com.solretra.core.codes.LogCode;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.adapter.LibraryAdapter;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.utils.LanguageNames;
import com.solretra.ife.views.MediaOptionsView;
import com.solretra.ife.views.paoverride.PaOverrideDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * A copy-on-write list, so the error callback can add to it while Portal.waitFor polls its
     * size, without locking.
     */
    private final List<LogCode> errors = new CopyOnWriteArrayList<>();
    private MediaDatabase library;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private PlaybackController player;

    /**
     * Opens sample title 1001, kept in the library at 12 s, as the library tap does, and runs it to
     * the licence refusal.
     */
    @Before
    public void openTitle() throws Exception {
        Portal.serve();
        // The static resetCount is zeroed so that every test sees the same refuse, reset and retry
        // sequence, not a count left by an earlier test.
        ReflectionHelpers.setStaticField(Class.forName("com.solretra.playback.monitor.DrmPlaybackController"), "resetCount", 0);
        final String appData = Portal.appData();
        // The decoded JSON builds the item, and the string exactly as Portal.appData returned it
        // is kept as the item's appData.
        final MediaItem item = new MediaItem(new JSONObject(URLDecoder.decode(appData, "UTF-8")).put("appData", appData));
        item.setPlaybackElapsedTime(12000);
        library = new MediaDatabase(RuntimeEnvironment.getApplication());
        library.insert(item);
        // The item is read back from the database, so the intent carries what a library tap would
        // pass.
        final Intent intent = new Intent().putExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY", library.getItem("1001"));
        // Only create runs here, so the listener is attached before start and resume begin
        // loading. Attached later, it could miss the first refusal.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).create();
        activity = controller.get();
        player = ReflectionHelpers.getField(activity, "player");
        player.setErrorListener(new PlaybackController.ErrorListener() {
            @Override
            public boolean onError(PlaybackController p, LogCode errorCode, int why) {
                // Returns the result of add, which is always true for a list.
                return errors.add(errorCode);
            }
        });
        controller.start().postCreate(null).resume().visible();
        // Refused, reset, retried and refused again.
        Portal.waitFor(() -> errors.size() == 2);
        idle();
    }

    @After
    public void closeTitle() {
        // A test may already have destroyed the activity, and it must not be destroyed twice.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        library.close();
    }

    @Test
    public void titleShowsRefusalOnceThenPlaysBehindItAndKeepsElapsedTime() throws Exception {
        final Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(LanguageNames.PlaybackError.INDIV_AUTH_FAIL, landing.getSerializableExtra("LANDING_STATE_INTENT_EXTRA"));
        // The refusal starts the landing only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        // Paused before anything played, the screen keeps the elapsed time it had.
        controller.pause();
        assertEquals(12000, library.getItem("1001").getPlaybackElapsedTime());
        controller.resume();

        playBehindRefusal();
        // Playback resumes from the stored 12 s, not from the start.
        assertTrue(player.getCurrentPosition() >= 12000);
        Portal.waitFor(() -> player.getCurrentPosition() >= 13000);
        controller.pause();
        idle();
        // Pausing suspends the media player and saves the position. The upper bound of 20000
        // allows for how far play ran past 13 s before the pause.
        assertEquals(MediaPlayerStatus.SUSPENDED, mediaPlayer().getStatus());
        final int kept = library.getItem("1001").getPlaybackElapsedTime();
        assertTrue(kept >= 13000 && kept < 20000);
        // A detached RecyclerView with a LibraryAdapter renders the saved row. measure and layout
        // run by hand because the list is in no window.
        final RecyclerView rows = new RecyclerView(activity);
        rows.setLayoutManager(new LinearLayoutManager(activity));
        rows.setAdapter(new LibraryAdapter(activity, library.getMediaItems(), null));
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // kept / 1000 lies between 13 and 19, which needs no zero padding; for example 15000 ms
        // gives 0:00:15 / 1:30:00.
        assertEquals("0:00:" + kept / 1000 + " / 1:30:00", ((TextView) rows.findViewById(R.id.txtPlayback)).getText());
        controller.resume();
        // Resuming leaves the player PAUSED rather than playing.
        assertEquals(MediaPlayerStatus.PAUSED, mediaPlayer().getStatus());

        activity.onBackPressed();
        // Back navigation's parent is MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
        controller.pause().stop().destroy();
        // Destroying the activity releases the player's video view.
        assertNull(player.getVideoView());
    }

    @Test
    public void controlsPauseSeekResumeAndOptionsPickTracks() throws Exception {
        playBehindRefusal();
        final MediaController controls = ReflectionHelpers.getField(activity, "mediaController");
        // A tap on the player frame shows both the controls and the action bar.
        activity.findViewById(R.id.player_frame).performClick();
        assertTrue(controls.isShowing() && activity.getSupportActionBar().isShowing());
        // mPlayer is MediaController's own field for the control it drives, so pause, seekTo and
        // start take the same path as the on-screen buttons.
        final MediaController.MediaPlayerControl control = ReflectionHelpers.getField(controls, "mPlayer");
        control.pause();
        Portal.waitFor(() -> !player.isPlaying());
        control.seekTo(20000);
        // The reported position reflects the seek at once.
        assertEquals(20000, player.getCurrentPosition());
        control.start();
        Portal.waitFor(player::isPlaying);

        ((View) ReflectionHelpers.getField(controls, "optionsButton")).performClick();
        // The options button hides the controls and shows the options view with its audio and
        // subtitle lists.
        idle();
        final MediaOptionsView options = activity.findViewById(R.id.media_options);
        final RecyclerView audio = options.findViewById(R.id.recycler_view_audio);
        final RecyclerView subtitles = options.findViewById(R.id.recycler_view_subtitles);
        assertFalse(controls.isShowing());
        assertEquals(View.VISIBLE, options.getVisibility());
        // Subtitles start with a None row, and the star from rows marks the checked entry in each
        // list.
        assertEquals("*English|Castallian_Español", rows(audio));
        assertEquals("*None|English|Parisien_français", rows(subtitles));
        // Because of the None row at 0, subtitle row 2 is the player's subtitle option 1, while
        // audio row 1 is audio option 1.
        pick(subtitles, 2);
        pick(audio, 1);
        assertEquals("English|*Castallian_Español", rows(audio));
        assertEquals("None|English|*Parisien_français", rows(subtitles));
        assertTrue(player.getAudioOptions().get(1).isSelected() && player.getSubtitleOptions().get(1).isSelected());
        // Picking None clears the subtitle selection on the player.
        pick(subtitles, 0);
        assertEquals("*None|English|Parisien_français", rows(subtitles));
        assertFalse(player.getSubtitleOptions().get(1).isSelected());
        options.findViewById(R.id.close_btn).performClick();
        assertEquals(View.GONE, options.getVisibility());
    }

    @Test
    public void paPausesPlaybackBehindDialogAndResumesIt() throws Exception {
        // A PA that starts while the title loads holds it at PREPARED.
        Portal.waitFor(() -> Portal.pushPa("PA_ON") > 0 && paDialog() != null);
        final MediaPlayerItem2 title = ReflectionHelpers.getField(player, "appData");
        mediaPlayer().replaceCurrentResource(new MediaResource(title.getMediaFileUrl(), MediaResource.Type.HLS, null),
                new MediaPlayerItemConfig(activity));
        // Only after PREPARED and an idle is it checked that playback has not started.
        Portal.waitFor(() -> mediaPlayer().getStatus() == MediaPlayerStatus.PREPARED);
        idle();
        assertFalse(player.isPlaying());
        // PA_OFF removes the dialog and starts playback.
        Portal.pushPa("PA_OFF");
        Portal.waitFor(() -> player.isPlaying() && paDialog() == null);

        // A PA during playback pauses it behind a dialog that cannot be cancelled, and PA_OFF
        // resumes it.
        Portal.pushPa("PA_ON");
        Portal.waitFor(() -> !player.isPlaying());
        assertTrue(paDialog().getDialog().isShowing());
        assertFalse(paDialog().isCancelable());
        Portal.pushPa("PA_OFF");
        Portal.waitFor(() -> player.isPlaying() && paDialog() == null);
    }

    private DialogFragment paDialog() {
        // Null when no PA dialog is attached, which the waits use to see that it was dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PaOverrideDialogFragment.TAG);
    }

    /**
     * Hands the player the title's playlist as DrmPlaybackController would after a licence.
     */
    private void playBehindRefusal() throws Exception {
        // The MediaPlayerItem2 kept in the controller's appData field supplies the HLS playlist
        // URL.
        final MediaPlayerItem2 title = ReflectionHelpers.getField(player, "appData");
        mediaPlayer().replaceCurrentResource(new MediaResource(title.getMediaFileUrl(), MediaResource.Type.HLS, null),
                new MediaPlayerItemConfig(activity));
        Portal.waitFor(player::isPlaying);
    }

    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    private static void pick(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        // The idle lets the click's effect reach the rows and the player before the caller reads
        // them.
        idle();
    }

    /**
     * The rows' names, the checked one marked with "*".
     */
    private static String rows(RecyclerView list) {
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // Separators go only between rows, so three rows with the first one checked read
            // *A|B|C.
            names.append(i > 0 ? "|" : "")
                    .append(row.findViewById(R.id.media_option_enabled_check).getVisibility() == View.VISIBLE ? "*" : "")
                    .append(((TextView) row.findViewById(R.id.media_option_title)).getText());
        }
        return names.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
