/*
 * Exercises AnalyticsTracker together with the Adobe Mobile SDK it uses. The first test opens the
 * launcher, main and landing screens in turn and watches the SDK's lifecycle flag rise on resume
 * and fall on pause. The second feeds app data JSON to the singleton tracker and reads its private
 * params map by reflection to see the derived session properties.
 */
package com.solretra.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.solretra.Portal;
import com.solretra.ife.views.activities.LandingActivity;
import com.solretra.ife.views.activities.LauncherActivity;
import com.solretra.ife.views.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private static boolean lifecycleRuns() throws Exception {
        // Reads the private static lifecycleHasRun flag of com.adobe.mobile.Lifecycle by
        // reflection. The test expects it true after a screen resumes and false after it pauses.
        return ReflectionHelpers.getStaticField(Class.forName("com.adobe.mobile.Lifecycle"), "lifecycleHasRun");
    }

    @Test
    public void eachScreenStartsAndPausesLifecycleWithDevConfig() throws Exception {
        Portal.serve();
        for (Class<? extends Activity> screen : Arrays.asList(LauncherActivity.class, MainActivity.class, LandingActivity.class)) {
            // setup runs create, start and resume, which must start the lifecycle.
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            Portal.waitFor(AnalyticsTrackerTest::lifecycleRuns);
            // The bundled ADBMobileConfig.dev.json opts out by default.
            assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
            // Pausing must stop the lifecycle again before the next screen opens, otherwise the
            // next wait would pass at once.
            controller.pause();
            Portal.waitFor(() -> !lifecycleRuns());
        }
    }

    @Test
    public void sessionPropertiesAreDerivedFromAppData() throws Exception {
        final JSONObject appData = new JSONObject("{\"analyticsId\":\"an-1001\",\"airlineCd\":\"UAL\",\"originCd\":\"ORD\","
                + "\"destCd\":\"SFO\",\"tailNum\":\"N512SK\",\"flightNum\":\"UA1234\",\"title\":\"Cloud Harbor\",\"rating\":\"PG\","
                + "\"duration\":\"5400\",\"locale\":\"en\",\"macAddress\":\"m\",\"productPrice\":\"4.99\",\"currencyCode\":\"USD\","
                + "\"physicalMediaId\":\"m1001\"}");
        final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        // The same map instance is read after every call, so it always shows the latest
        // populateSessionProperties result.
        final Map<String, Object> params = ReflectionHelpers.getField(tracker, "params");

        tracker.populateSessionProperties(appData.toString());
        // Traced values: airline UAL gives code UA, and ORD plus SFO give ORDSFO. Tail, flight,
        // origin and destination are joined with dashes. 4.99 and USD give 4.99USD, and products
        // is ';' followed by the physical media id.
        assertEquals("UA", params.get("ggv.airlineCode"));
        assertEquals("ORDSFO", params.get("ggv.cityPair"));
        assertEquals("ORDSFO", params.get("ggv.prop.cityPair"));
        assertEquals("N512SK-UA1234-ORD-SFO", params.get("ggv.flightInfo"));
        assertEquals("premium", params.get("ggv.ifeContentType"));
        assertEquals("4.99USD", params.get("ggv.price"));
        assertEquals("4.99USD", params.get("ggv.prop.titlePrice"));
        assertEquals(";m1001", params.get("&&products"));
        assertEquals("PG", params.get("ggv.titleMpaa"));

        // A price of 0.00 makes the title free, and airline XYZ yields no airline code at all.
        tracker.populateSessionProperties(appData.put("productPrice", "0.00").put("airlineCd", "XYZ").toString());
        assertEquals("free", params.get("ggv.ifeContentType"));
        assertNull(params.get("ggv.airlineCode"));
        // A price that is not a number gives the content type NA.
        tracker.populateSessionProperties(appData.put("productPrice", "n/a").toString());
        assertEquals("NA", params.get("ggv.ifeContentType"));

        // A missing key ends the properties where it is read; those of the previous title are gone.
        appData.remove("rating");
        tracker.populateSessionProperties(appData.toString());
        assertTrue(params.containsKey("ggv.prop.titleNameOnViewed"));
        assertFalse(params.containsKey("ggv.prop.titleMpaa"));
        assertFalse(params.containsKey("&&products"));
    }
}
