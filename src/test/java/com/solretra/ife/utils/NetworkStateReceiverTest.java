/*
 * Checks the order in which NetworkStateReceiver probes the portal to settle its state. refresh
 * clears the receiver's static state, runs refreshState and waits for the state to leave unknown.
 * The single test rewrites or deletes portal paths between refreshes, walking the state through
 * video_service, ground, in_air and off.
 */
package com.solretra.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.solretra.Portal;
import com.solretra.ife.utils.NetworkStateReceiver.NetworkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    /**
     * Portal paths for the flight status tray and the English video status. The two tray bodies
     * are a plain OK status and one carrying flightInfo.
     */
    public static final String TRAY = "/abp/ws/absServices/statusTray";
    public static final String VIDEO_STATUS = "/asp/api/media/en/status.json";
    public static final String ON_GROUND = "{\"Response\":{\"status\":\"OK\"}}";
    private static final String IN_FLIGHT = "{\"Response\":{\"flightInfo\":{}}}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The receiver keeps its state in statics, which outlive a test: every test starts from unknown.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(NetworkStateReceiver.class, "currentState", NetworkState.unknown);
        ReflectionHelpers.setStaticField(NetworkStateReceiver.class, "lastWifiState", null);
    }

    @Before
    public void setUp() throws Exception {
        Portal.serve();
    }

    /**
     * Resetting first means the wait below can only end with the new result, not a leftover one.
     */
    private NetworkState refresh() throws Exception {
        reset();
        new NetworkStateReceiver().refreshState(app);
        Portal.waitFor(() -> NetworkStateReceiver.getCurrentState() != NetworkState.unknown);
        return NetworkStateReceiver.getCurrentState();
    }

    @Test
    public void probesVideoServiceFirstThenFlightStatus() throws Exception {
        // By default the video service answers, and that decides the state.
        assertEquals(NetworkState.video_service, refresh());
        Portal.write(TRAY, ON_GROUND);
        // As long as the video service answers, the tray body does not matter.
        assertEquals(NetworkState.video_service, refresh());
        Portal.write(VIDEO_STATUS, "{\"status\": false}");
        // Once the video status is false, the tray decides, and a plain OK status reads as ground.
        assertEquals(NetworkState.ground, refresh());
        Portal.write(TRAY, IN_FLIGHT);
        // A tray with flightInfo reads as in_air.
        assertEquals(NetworkState.in_air, refresh());
        // A failed video service check (404) goes on to the flight status...
        Portal.delete(VIDEO_STATUS);
        assertEquals(NetworkState.in_air, refresh());
        Portal.delete("/asp/api/media/localelist");
        // A missing locale list leaves the result unchanged as well.
        assertEquals(NetworkState.in_air, refresh());
        // ...and a failed flight status check means ground.
        Portal.delete(TRAY);
        assertEquals(NetworkState.ground, refresh());
        // Without a connected network the portal is not asked.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(NetworkState.off, refresh());
    }
}
