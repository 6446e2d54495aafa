/*
 * Checks what GgvMediaPlayer.prepare loads into its MediaPlayerItem2 and which LogCode each failed
 * load reports. Each test builds the player from the factory with the default app data and
 * collects error codes through a lambda listener into a shared list. tearDown releases the player
 * afterwards. Portal.write and Portal.delete change the served content before prepare, so that a
 * chosen load succeeds or fails.
 */
package com.solretra.playback.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solretra.Portal;
import com.solretra.core.codes.LogCode;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackControllerFactory;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GgvMediaPlayerTest {

    private final List<LogCode> errors = new CopyOnWriteArrayList<>();
    private GgvMediaPlayer player;

    @Before
    public void create() throws Exception {
        Portal.serve();
        player = (GgvMediaPlayer) PlaybackControllerFactory.create(RuntimeEnvironment.getApplication(), Portal.appData());
        player.setErrorListener((p, code, why) -> errors.add(code));
    }

    @After
    public void tearDown() {
        player.release();
    }

    @Test
    public void prepareLoadsConfigMetadataAndAccountingData() throws Exception {
        Portal.write("/asp/api/flight/info", "{\"airlineCode\": \"UAL\", \"tailNumber\": \"N77TS\", "
                + "\"departureAirportIata\": \"ORD\", \"arrivalAirportIata\": \"SEA\", \"flightNo\": \"UA77\"}");
        player.prepare();
        final MediaPlayerItem2 item = player.appData;
        // Waits for both fields because the item is still being filled after prepare returns;
        // reading it earlier could miss the accounting values.
        Portal.waitFor(() -> item.toJsonString().contains("acpuIp") && item.toJsonString().contains("purchaseTime"));
        final JSONObject json = new JSONObject(item.toJsonString());

        assertEquals("http://media.example/asp/api/accounting", item.getMediaLoggerUrl());
        assertEquals(20000, item.getPlayDurationMillis());
        final long purchased = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                .parse(json.getString("purchaseTime")).getTime();
        // purchaseTime is parsed as local time in the pattern above and must lie within a minute
        // of now, so it was set during this prepare.
        assertTrue(Math.abs(Instant.now().toEpochMilli() - purchased) < 60000);
        assertEquals("http://cs.video.example/media/m1001/master.m3u8", json.getString("mediaFileUrl"));
        assertEquals("A harbor pilot guides one last ship home through the fog.", json.getString("synopsis"));
        assertEquals("SEA", json.getString("destCd"));
        assertEquals("UA77", json.getString("flightNum"));
        assertEquals("skycat.2024.06", json.getString("catalogId"));
        assertEquals("172.19.134.27", json.getString("acpuIp"));
        // The comparison is on the exact string, so the key order, the six-decimal price and the
        // fixed trailing keys are all part of the check.
        assertEquals("mediaId=m1001&productId=P1001&productPrice=4.990000&currencyCode=USD&localeInfo=en"
                + "&physicalMediaId=m1001&logicalMediaId=1001&cacheId=cache-1001&macAddress=02:00:5e:10:00:01"
                + "&tailNo=N77TS&client=Android&clientSDK=1.7.1.000", item.toQueryString());
    }

    @Test
    public void loadFailuresReachErrorListenersWithTheirCodes() throws Exception {
        Portal.delete("/asp/api/config");
        player.prepare();
        // Errors pile up in one list over the three prepare calls, so each wait uses contains and
        // checks only that the new code arrived.
        Portal.waitFor(() -> errors.contains(LogCode.VIDEO_SERVICE_CHECK));

        // With a config served again, prepare gets past the config load and reports
        // FLIGHT_STATUS_CHECK instead.
        Portal.write("/asp/api/config", "{\"appversion\": \"1\", \"mediaLoggerUrl\": \"http://media.example/log\"}");
        player.prepare();
        Portal.waitFor(() -> errors.contains(LogCode.FLIGHT_STATUS_CHECK));

        Portal.delete("/asp/api/media/en/1001");
        player.prepare();
        Portal.waitFor(() -> errors.contains(LogCode.METADATA_RETRIEVAL));
    }

    @Test
    public void unreadableAppDataIsReportedWhenLoading() {
        final GgvMediaPlayer unreadable = (GgvMediaPlayer) PlaybackControllerFactory.create(
                RuntimeEnvironment.getApplication(), "not%20json");
        unreadable.setErrorListener((p, code, why) -> errors.add(code));
        unreadable.prepare();
        // Asserted straight after prepare with no wait, so the invalid app data is reported
        // synchronously, and it is the only error.
        assertEquals(Collections.singletonList(LogCode.INVALID_APP_DATA), errors);
        // Released here because tearDown releases only the player built in create.
        unreadable.release();
    }
}
