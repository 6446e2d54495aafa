/*
 * Checks how MediaPlayerItem2 turns portal config and media metadata into its JSON state, and how
 * load reports failures. Each test publishes config or media bodies with Portal.write, then loads,
 * then waits for the background load to settle before asserting. The item's toJsonString output is
 * what gets inspected. applyMetadata is also called directly, without the portal, to pin down
 * which metadata fields win and that a rejected document leaves the item as it was.
 */
package com.solretra.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solretra.Portal;
import com.solretra.core.codes.LogCode;
import com.solretra.core.logging.impl.GogoLogger;

import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerItem2Test {

    @Before
    public void init() throws Exception {
        // Runs before each test, so every test starts with the portal serving and the logger bound
        // to the Robolectric application.
        Portal.serve();
        GogoLogger.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Publishes a config body and loads item 1001 in "en" with no listener. Because load finishes
     * in the background, it then blocks until the play duration is parsed and waitFor appears in
     * the JSON. Single quotes in config become double quotes, which keeps the literals below
     * readable.
     */
    private static MediaPlayerItem2 load(String config, String waitFor) throws Exception {
        Portal.write("/asp/api/config", config.replace('\'', '"'));
        final MediaPlayerItem2 item = new MediaPlayerItem2("en", "1001");
        item.load(null);
        // Both conditions are needed: the duration is parsed from config, while waitFor names a
        // field that may be filled later.
        Portal.waitFor(() -> item.getPlayDurationMillis() > 0 && item.toJsonString().contains(waitFor));
        return item;
    }

    @Test
    public void configVersionPicksLoggerUrlAndPurchaseTime() throws Exception {
        // Version 1.9 picks mediaLoggerUrl, and "01:30" is read as minutes and seconds: 1 × 60 +
        // 30 = 90 s, so 90000 ms. No purchase time is set for this version.
        final MediaPlayerItem2 first = load("{'appversion': '1.9', 'mediaLoggerUrl': 'http://media.example/v1', "
                + "'aspMediaLoggerUrl': 'http://media.example/v2', 'playDuration': '01:30'}", "mediaFileUrl");
        assertEquals("http://media.example/v1", first.getMediaLoggerUrl());
        assertEquals(90000, first.getPlayDurationMillis());
        assertFalse(first.toJsonString().contains("purchaseTime"));

        // systemTime fails: the purchase time is the device clock in UTC
        final TimeZone zone = TimeZone.getDefault();
        // Cutting off portal.example makes the system time request fail. The default zone then
        // moves to GMT+05:00, so a purchase time written in local time would be five hours
        // (18000000 ms) off and miss the 60000 ms window checked below.
        final ProxySelector direct = Portal.unreachable("portal.example");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        final MediaPlayerItem2 second;
        try {
            // Version 2.0 switches to aspMediaLoggerUrl. The unreadable duration "soon" ends up as
            // 20000 ms, as asserted below. Here the wait is for purchaseTime to appear.
            second = load("{'appversion': '2.0', 'mediaLoggerUrl': 'http://media.example/v1', "
                    + "'aspMediaLoggerUrl': 'http://media.example/v2', 'playDuration': 'soon'}", "purchaseTime");
        } finally {
            // Both global settings are put back even if the load times out, so later tests see the
            // usual proxy and zone.
            ProxySelector.setDefault(direct);
            TimeZone.setDefault(zone);
        }
        assertEquals("http://media.example/v2", second.getMediaLoggerUrl());
        assertEquals(20000, second.getPlayDurationMillis());
        final SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The purchase time is parsed as UTC with the pattern above and must lie within one minute
        // of now.
        final Date purchased = utc.parse(new JSONObject(second.toJsonString()).getString("purchaseTime"));
        assertTrue(Math.abs(Instant.now().toEpochMilli() - purchased.getTime()) < 60000);
    }

    @Test
    public void aFailedLoadIsReportedAndNotFollowedByLoaded() throws Exception {
        // Collects callback names: a success adds "loaded", and each failure adds the name of its
        // LogCode.
        final List<String> events = new ArrayList<>();
        final MediaPlayerItem2.LoadListener listener = new MediaPlayerItem2.LoadListener() {
            @Override
            public void onLoaded() {
                events.add("loaded");
            }

            @Override
            public void onLoadFailed(LogCode logCode) {
                events.add(logCode.name());
            }
        };
        // Only a title is published for the media and only a play duration in the config. With
        // these bodies the test expects both metadata retrieval and the flight status check to
        // fail.
        Portal.write("/asp/api/media/en/1001", "{\"title\": \"Cloud Harbor\"}");
        Portal.write("/asp/api/config", "{\"playDuration\": \"00:20\"}");
        new MediaPlayerItem2("en", "1001").load(listener);
        // The two failures may arrive in either order, so the list is sorted. Matching exactly two
        // names also shows that onLoaded had not been called by then.
        Portal.waitFor(() -> events.size() >= 2);
        Collections.sort(events);
        assertEquals("[FLIGHT_STATUS_CHECK, METADATA_RETRIEVAL]", events.toString());
    }

    @Test
    public void metadataRules() throws Exception {
        // applyMetadata is called directly here, with no load, so no portal is involved.
        final MediaPlayerItem2 item = new MediaPlayerItem2("en", "1001");
        // mpaaRating wins over fccRating. The first video supplies both the media id and the file
        // URL, and the first price entry supplies currency and price. cacheId comes out as
        // "freeVideo".
        item.applyMetadata(new JSONObject("{'mpaaRating': {'rating': 'R'}, 'fccRating': {'rating': 'TV-14'}, "
                + "'videos': [{'mediaId': 'm1', 'src': 'http://v/1'}, {'mediaId': 'm2'}], 'productCode': {'productCode': 'P9', "
                + "'priceList': [{'currency': 'EUR', 'cost': '3.50'}, {'currency': 'USD', 'cost': '4'}]}}"));
        JSONObject json = new JSONObject(item.toJsonString());
        assertEquals("R m1 http://v/1 EUR 3.50 P9 freeVideo", json.getString("rating") + " " + json.getString("physicalMediaId")
                + " " + json.getString("mediaFileUrl") + " " + json.getString("currencyCode") + " "
                + json.getString("productPrice") + " " + json.getString("productId") + " " + json.getString("cacheId"));

        // Without mpaaRating the FCC rating is used. An empty video and an empty productCode leave
        // currency, price and product id as empty strings.
        item.applyMetadata(new JSONObject("{'fccRating': {'rating': 'TV-14'}, 'videos': [{}], 'productCode': {}}"));
        json = new JSONObject(item.toJsonString());
        assertEquals("TV-14", json.getString("rating"));
        assertEquals("", json.getString("currencyCode") + json.getString("productPrice") + json.getString("productId"));

        // A document missing required keys throws JSONException. The JSON must then equal this
        // snapshot, so no field was partly overwritten.
        final String before = item.toJsonString();
        try {
            item.applyMetadata(new JSONObject("{'title': 'Other', 'rating': 'G'}"));
            fail();
        } catch (JSONException expected) {
            assertEquals(before, item.toJsonString());
        }
    }
}
