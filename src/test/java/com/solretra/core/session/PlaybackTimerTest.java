/*
 * Drives PlaybackTimer on Robolectric's main looper and reads the outcome from the GGVLogger logs
 * it leaves. Each test loads an item from the portal's app data and starts the timer. It then
 * advances the looper clock with play and polls logged until the ASP log with the expected code
 * appears. In the first test, the log's JSON message is taken apart to check the accounting
 * record.
 */
package com.solretra.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solretra.Portal;
import com.solretra.core.logging.impl.GogoLogger;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTimerTest {

    private MediaPlayerItem2 item;
    private PlaybackTimer timer;

    @Before
    public void load() throws Exception {
        Portal.serve();
        GogoLogger.init(RuntimeEnvironment.getApplication());
        item = new MediaPlayerItem2(Portal.appData());
        item.load(null);
        // Waits for both purchase time and media file URL, so the record holds the purchase time
        // the first test compares against.
        Portal.waitFor(() -> item.toJsonString().contains("purchaseTime") && item.toJsonString().contains("mediaFileUrl"));
        timer = new PlaybackTimer(item, RuntimeEnvironment.getApplication());
    }

    /**
     * Advances the main looper's clock by the given seconds, running any timer callbacks that fall
     * due on the way.
     */
    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The ASP log that reports the accounting record as sent, once its own POST was answered. */
    private static String sent() {
        return logged("43110000");
    }

    /**
     * Idles the looper first so that log posts already queued get to run. Then returns the first
     * GGVLogger message whose JSON has "code" equal to code, or null.
     */
    private static String logged(String code) {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("GGVLogger").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("\"code\":\"" + code + "\"")).findFirst().orElse(null);
    }

    @Test
    public void accountingRecordIsSentOnceThePlayDurationWasPlayed() throws Exception {
        timer.start(item);
        play(20);
        Portal.waitFor(() -> sent() != null);
        // The log text carries a prefix: the JSON begins at the first '{', and the record sits
        // under "message".
        final JSONObject message = new JSONObject(sent().substring(sent().indexOf('{'))).getJSONObject("message");
        assertEquals("Accounting grade log sent successfully.", message.getString("description"));
        assertEquals("3", message.getJSONObject("appData").getString("eventType"));
        assertEquals("1001", message.getJSONObject("appData").getString("logicalMediaId"));
        assertEquals(new JSONObject(item.toJsonString()).getString("purchaseTime"),
                message.getJSONObject("appData").getString("purchaseTime"));
    }

    @Test
    public void aRecordThatCanNotBeBuiltIsReportedAsAFailure() throws Exception {
        // The item here is built from encoded app data holding only a logical media id and a
        // title. After the 20 s play, the failure log must appear.
        timer.start(new MediaPlayerItem2(Portal.encode("{\"logicalMediaId\": \"1001\", \"title\": \"100% Wolf\"}")));
        play(20);
        Portal.waitFor(() -> logged("43080000") != null);
    }

    @Test
    public void pausesAreDeductedFromThePlayDuration() throws Exception {
        // The timer measures play time on the wall clock, which only moves for real here.
        timer.start(item);
        // One second of real play time before the pause.
        Thread.sleep(1000);
        timer.pause();
        // These 60 s pass while paused and must not count.
        play(60);
        timer.start(item);
        // 16 s of the 19 s left (less on a slow machine): not yet; 19 s: sent.
        play(16);
        // Polls 30 times over about 300 ms, so a POST still in flight would have time to log
        // before the check passes.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            assertNull(sent());
        }
        play(3);
        Portal.waitFor(() -> sent() != null);
    }
}
