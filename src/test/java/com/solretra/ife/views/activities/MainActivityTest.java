/*
 * Exercises MainActivity from resume to the screen it settles on. Each test arranges portal
 * answers with Portal.write, network state through the connectivity shadow or Wi-Fi broadcasts,
 * and library rows in MediaDatabase. It then calls start to resume a fresh activity. Where the
 * outcome arrives later, until runs the main looper in small steps until a condition holds, and
 * checkMedia waits for the scheduled media check job and runs it through MediaHealthServiceTest.
 * Results are read from visible text views through text, or from the next started activity, where
 * landing asserts LandingActivity and returns its PlaybackError.
 */
package com.solretra.ife.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretra.Portal;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.utils.LanguageNames.PlaybackError;
import com.solretra.ife.utils.MediaHealthServiceTest;
import com.solretra.ife.utils.NetworkStateReceiverTest;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaDatabase database = new MediaDatabase(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Static state held by NetworkStateReceiverTest and MediaHealthServiceTest is reset here,
        // so that what an earlier test left behind cannot decide this test's screen.
        Portal.serve();
        NetworkStateReceiverTest.reset();
        MediaHealthServiceTest.reset();
        // Picasso's singleton would outlive this test's application.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /**
     * Pauses MainActivity as the system would: its receivers would otherwise outlive the test.
     */
    @After
    public void tearDown() {
        // controller is null when a test never called start. Pause then stop follows the order the
        // system uses.
        if (controller != null) {
            controller.pause().stop();
        }
    }

    /**
     * Resumes a new MainActivity, after pausing the previous one.
     */
    private MainActivity start() {
        // Only one MainActivity is live at a time, so the receivers of an old activity cannot
        // react to broadcasts meant for the new one.
        tearDown();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /**
     * Runs the main looper, moving the clock on, until the condition holds (ten seconds at most).
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The loop runs at most 1000 rounds of 10 ms of looper time. The clock advances even when
        // nothing is queued, which lets delayed messages fire, and the real sleep gives other
        // threads time to post their results. The final assertTrue fails the test if the condition
        // is still false after the limit, instead of returning silently.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private String text(View parent, int id) {
        final TextView view = parent.findViewById(id);
        // Hidden views give null, so a test can assert with assertNull that an element is not
        // shown.
        return view.isShown() ? view.getText().toString() : null;
    }

    private boolean jobPending() {
        // A pending job with id 1000 means MainActivity has enqueued the media check.
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1000) != null;
    }

    private Intent started() throws Exception {
        // peek waits without consuming the intent. The get that follows removes it, so later calls
        // see the next started activity.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private PlaybackError landing() throws Exception {
        final Intent intent = started();
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
        // Moving to the landing screen must also finish MainActivity.
        assertTrue(main.isFinishing());
        return (PlaybackError) intent.getSerializableExtra("LANDING_STATE_INTENT_EXTRA");
    }

    /**
     * Resumes MainActivity with video service and runs the media check it enqueues.
     */
    private void checkMedia() throws Exception {
        start();
        // The job is awaited before runPendingJob, which must report that it ran. The idle
        // afterwards runs whatever the job posted to the main looper.
        until(this::jobPending);
        assertTrue(MediaHealthServiceTest.runPendingJob());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifi(NetworkInfo.State state) {
        // DetailedState and State share constant names such as CONNECTED, so valueOf maps one to
        // the other. The info describes an available Wi-Fi network with subtype 0.
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        // The broadcast is sent as the platform sends Wi-Fi changes, then the looper is idled so
        // that registered receivers handle it at once.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkStateDecidesTheScreen() throws Exception {
        // Video service: the loading dots stay while the media check runs.
        start();
        // With the default portal answers the check is enqueued, the loading dots stay and no
        // header is shown.
        until(this::jobPending);
        assertNotNull(text(R.id.loading_dots));
        assertNull(text(R.id.header));

        NetworkStateReceiverTest.reset();
        // A video status of false sends MainActivity straight to the NO_VIDEO_SERVICE landing.
        Portal.write(NetworkStateReceiverTest.VIDEO_STATUS, "{\"status\": false}");
        start();
        assertEquals(PlaybackError.NO_VIDEO_SERVICE, landing());

        NetworkStateReceiverTest.reset();
        // On the ground the activity stays open and shows the ground header and description,
        // hiding both the storefront button and the loading dots.
        Portal.write(NetworkStateReceiverTest.TRAY, NetworkStateReceiverTest.ON_GROUND);
        start();
        until(() -> text(R.id.header) != null);
        assertEquals(app.getString(R.string.landingMainGround), text(R.id.header));
        assertEquals(app.getString(R.string.landingDescGround), text(R.id.description));
        assertNull(text(R.id.storefront_button));
        assertNull(text(R.id.loading_dots));

        NetworkStateReceiverTest.reset();
        // With no active network at all, the activity lands on NOWIFI.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertEquals(PlaybackError.NOWIFI, landing());
    }

    @Test
    public void mediaCheckLeadsToLibraryFirstFlightMessageOrLanding() throws Exception {
        // A title with no duration lays out with an empty progress bar.
        database.insert(new MediaItem(new JSONObject().put("logicalMediaId", "1001").put("ti", "T1001")
                .put("appData", "{\"localeInfo\":\"en\",\"logicalMediaId\":\"1001\"}")));
        // The check keeps 1001 and drops 1003, so exactly one row appears and 1003 is gone from
        // the database.
        database.insert(MediaHealthServiceTest.item("1003", "{\"localeInfo\":\"en\",\"logicalMediaId\":\"1003\"}"));
        checkMedia();
        final RecyclerView library = main.findViewById(R.id.library_recyclerview);
        until(() -> library.isShown() && library.getChildCount() == 1);
        assertEquals("T1001", text(library.getChildAt(0), R.id.txtTitle));
        // Without a duration the elapsed share is zero, so the variable bar has width 0.
        assertEquals(0, library.getChildAt(0).findViewById(R.id.variable).getLayoutParams().width);
        assertNull(database.getItem("1003"));

        // An empty library on a first flight shows the first-time message with the storefront
        // button.
        database.removeAll();
        checkMedia();
        assertEquals(app.getString(R.string.landingMainFirstTimeAir), text(R.id.header));
        assertEquals(app.getString(R.string.landingDescFirstTimeAir), text(R.id.description));
        assertEquals(app.getString(R.string.storefront), text(R.id.storefront_button));

        // Once the first-time flag is false, an empty library ends on the NONE landing instead.
        // commit writes synchronously, so the next check sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.solretra.ife.firstTimeInAir", false).commit();
        checkMedia();
        assertEquals(PlaybackError.NONE, landing());
    }

    @Test
    public void libraryRowsShowTitlesAndOpenThem() throws Exception {
        final JSONObject json = new JSONObject("{\"logicalMediaId\":\"1001\",\"localeInfo\":\"en\"}");
        // The duration of 5400 s and the elapsed time of 725000 ms set below drive the row's text
        // and progress bar.
        final MediaItem item = new MediaItem(new JSONObject(json.toString()).put("appData", json.toString())
                .put("ti", "Cloud Harbor").put("duration", 5400).put("ima", "http://media.example/media/m1001/boxart.png"));
        item.setPlaybackElapsedTime(725000);
        database.insert(item);
        final MediaItem expired = MediaHealthServiceTest.item("1002", json.put("logicalMediaId", "1002").toString());
        expired.setLicenseExpiry(new Date(System.currentTimeMillis() - 1000));
        database.insert(expired);
        checkMedia();
        final RecyclerView library = main.findViewById(R.id.library_recyclerview);
        until(() -> library.getChildCount() == 2);
        final View row = library.getChildAt(0);
        assertEquals("Cloud Harbor", text(row, R.id.txtTitle));
        // 725000 ms is 12 min 5 s and 5400 s is 1 h 30 min, which gives 0:12:05 / 1:30:00.
        assertEquals("0:12:05 / 1:30:00", text(row, R.id.txtPlayback));
        // The box art is awaited because Picasso loads it asynchronously.
        until(() -> ((ImageView) row.findViewById(R.id.imgIconDefault)).getDrawable() != null);
        final int width = row.findViewById(R.id.fixed).getWidth();
        assertTrue(width > 0);
        // The bar is the elapsed share of the fixed width. Duration 5400 s is 5400000 ms, so the
        // width is width * 725000 / 5400000, about 13.4 percent. The long arithmetic keeps the
        // product from overflowing an int.
        assertEquals(width * 725000L / 5400000, row.findViewById(R.id.variable).getLayoutParams().width);

        row.performClick();
        final Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Cloud Harbor", ((MediaItem) player.getParcelableExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY")).getTitle());

        // Tapping the expired title 1002 must land on EXPIRED and delete only that row.
        library.getChildAt(1).performClick();
        assertEquals(PlaybackError.EXPIRED, landing());
        assertNull(database.getItem("1002"));
        assertNotNull(database.getItem("1001"));
    }

    @Test
    public void aboutMenuShowsVersionName() {
        start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_title), shadowOf(dialog).getTitle().toString());
        // The about dialog's message is the app's version name.
        assertEquals("1.7.1", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void storefrontButtonOpensBrowserWhenOneResolves() throws Exception {
        start();
        final View button = main.findViewById(R.id.storefront_button);
        // While no activity resolves the storefront link, the click starts nothing and logs a
        // warning that mentions Browser under the MainActivity tag.
        button.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        boolean warned = false;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MainActivity")) {
            warned |= log.type == Log.WARN && log.msg.contains("Browser");
        }
        assertTrue(warned);

        // Registering a resolver for this view intent makes the next click start an intent with
        // the same action and data.
        final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://storefront.example/app"));
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        button.performClick();
        final Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(browse.getData(), opened.getData());
    }

    @Test
    public void wifiReconnectRefreshesOneSecondLaterAndMainFollowsOnGround() throws Exception {
        // A ground tray status together with video status false keeps MainActivity on the ground
        // screen rather than sending it to a landing.
        Portal.write(NetworkStateReceiverTest.TRAY, NetworkStateReceiverTest.ON_GROUND);
        Portal.write(NetworkStateReceiverTest.VIDEO_STATUS, "{\"status\": false}");
        start();
        until(() -> text(R.id.header) != null);

        // The network is gone by the time of the refresh, which then needs no portal answer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The first broadcast only records the Wi-Fi state.
        wifi(NetworkInfo.State.DISCONNECTED);
        // Two seconds after the disconnect nothing has been started, so a disconnect alone
        // triggers no refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        wifi(NetworkInfo.State.CONNECTED);
        // At 999 ms after the reconnect nothing has started. The refresh fires at exactly one
        // second, finds no active network and lands on NOWIFI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(PlaybackError.NOWIFI, landing());
    }
}
