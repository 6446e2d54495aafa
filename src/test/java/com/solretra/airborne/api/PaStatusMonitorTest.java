/*
 * Robolectric tests for the PA monitor's websocket against the local server. PA events the server
 * pushes must move the playback PA state and fire activity listeners. A dropped socket must
 * reconnect after ten seconds, and status listeners hear up or down as Booleans. The monitor is a
 * shared singleton, so each test starts from the open connection made in connect.
 */
package com.solretra.airborne.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neovisionaries.ws.client.WebSocket;
import com.solretra.Portal;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.playback.PlaybackControl;
import com.solretra.core.playback.PlaybackControl.PaState;
import com.solretra.core.playback.PlaybackFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaStatusMonitorTest {

    private final PaStatusMonitor monitor = PaStatusMonitor.getInstance();
    /**
     * Records, in order, the Booleans from the status listener and the "active" and "inactive"
     * strings from the activity listener.
     */
    private final List<Object> heard = new ArrayList<>();
    private final PlaybackControl.StatusListener status = heard::add;
    private final PlaybackControl.ActivityListener activity = new PlaybackControl.ActivityListener() {
        @Override
        public void onActive() {
            heard.add("active");
        }

        @Override
        public void onInactive() {
            heard.add("inactive");
        }
    };

    @Before
    public void connect() throws Exception {
        Portal.serve();
        GogoLogger.init(RuntimeEnvironment.getApplication());
        PlaybackFactory.create().addStatusListener(status);
        PlaybackFactory.create().addActivityListener(activity);
        monitor.connect();
        // Waits for both the up status and an open socket, then clears so each test sees only its
        // own events.
        Portal.waitFor(() -> heard.contains(true) && monitor.socket.isOpen());
        heard.clear();
    }

    @After
    public void remove() {
        // Removes what connect added, so listeners do not pile up across tests on the shared
        // monitor.
        PlaybackFactory.create().removeStatusListener(status);
        PlaybackFactory.create().removeActivityListener(activity);
    }

    private static void push(String value) throws Exception {
        // Retries until at least one client has received the value, since a push made before the
        // server registers the socket reaches nobody.
        Portal.waitFor(() -> Portal.pushPa(value) > 0);
    }

    private static PaState state() {
        return PlaybackFactory.create().getState();
    }

    @Test
    public void stateFollowsPortalPaEvents() throws Exception {
        push("PA_ON");
        Portal.waitFor(() -> heard.contains("active"));
        assertEquals(PaState.PA_ON, state());
        push("PA_CHIME");
        push("PA_WAIT");
        // PA_CHIME and PA_WAIT fire no listener. The test waits for the "c" log line naming
        // PA_WAIT to know it was handled, then idles so any pending state change lands before the
        // PA_ON check.
        Portal.waitFor(() -> ShadowLog.getLogsForTag("c").stream().anyMatch(log -> log.msg.contains("PA_WAIT")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaState.PA_ON, state());
        push("PA_OFF");
        Portal.waitFor(() -> heard.contains("inactive"));
        assertEquals(PaState.PA_OFF, state());
        assertEquals(Arrays.asList("active", "inactive"), heard);

        // With the activity listener gone the state still follows events, but heard stays at its
        // two entries.
        PlaybackFactory.create().removeActivityListener(activity);
        push("PA_ON");
        Portal.waitFor(() -> state() == PaState.PA_ON);
        assertEquals(2, heard.size());
    }

    @Test
    public void droppedConnectionReconnectsAfterTenSecondsUntilDisconnect() throws Exception {
        final WebSocket dropped = monitor.socket;
        // Closing the underlying TCP socket drops the connection without the monitor closing it.
        dropped.getSocket().close();
        // The scheduled main-looper task is the queued reconnect.
        Portal.waitFor(() -> heard.contains(false) && !dropped.isOpen()
                && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // After nine seconds the old socket is still kept; one more second, ten in total, replaces
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertSame(dropped, monitor.socket);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(dropped, monitor.socket);
        Portal.waitFor(() -> heard.contains(true) && monitor.socket.isOpen());

        heard.clear();
        monitor.disconnect();
        Portal.waitFor(() -> heard.contains(false));
        final WebSocket closed = monitor.socket;
        // After an explicit disconnect, 30 seconds pass without a new socket or an up status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertSame(closed, monitor.socket);
        assertFalse(heard.contains(true));
    }

    @Test
    public void connectWhileAReconnectIsQueuedOpensOneSocket() throws Exception {
        monitor.socket.getSocket().close();
        Portal.waitFor(() -> heard.contains(false) && !monitor.socket.isOpen()
                && !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // A manual connect during the wait opens the socket. The queued reconnect then keeps it
        // instead of opening a second one.
        monitor.connect();
        Portal.waitFor(() -> monitor.socket.isOpen());
        final WebSocket reopened = monitor.socket;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(reopened, monitor.socket);
    }

    @Test
    public void lateSubscriberHearsOnlyAnUpState() throws Exception {
        final List<Boolean> late = new ArrayList<>();
        final PlaybackControl.StatusListener listener = late::add;
        PlaybackFactory.create().addStatusListener(listener);
        // A late listener is told up, through the main looper, only while the connection is up.
        // After a disconnect it hears nothing, not false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), late);

        monitor.disconnect();
        Portal.waitFor(() -> heard.contains(false));
        late.clear();
        PlaybackFactory.create().addStatusListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(late.isEmpty());
        PlaybackFactory.create().removeStatusListener(listener);
        // Removing the same listener twice must not throw.
        PlaybackFactory.create().removeStatusListener(listener);
    }
}
