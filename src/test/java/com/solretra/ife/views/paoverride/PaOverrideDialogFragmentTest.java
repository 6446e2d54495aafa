/*
 * Checks that the PA check of a PaOverrideDialogFragment reports onInactive exactly once, whether
 * it is stopped while the PA is on or ends by itself because the PA is off. The test picks each
 * case by setting the static paState of PaStatusMonitor by reflection. It counts onInactive calls
 * on one shared listener and restores the saved state in finally, so other tests see what they
 * had.
 */
package com.solretra.ife.views.paoverride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.solretra.Portal;
import com.solretra.airborne.api.PaStatusMonitor;
import com.solretra.core.playback.PlaybackControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PaOverrideDialogFragmentTest {

    @Test
    public void checkEndsInOneInactiveWhenStoppedOrWhenPaIsOff() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AtomicInteger inactive = new AtomicInteger();
        final PlaybackControl.ActivityListener listener = new PlaybackControl.ActivityListener() {
            @Override
            public void onActive() {
            }

            @Override
            public void onInactive() {
                inactive.incrementAndGet();
            }
        };
        // Saved before any change, so finally can restore it even when an assertion fails.
        final Object state = ReflectionHelpers.getStaticField(PaStatusMonitor.class, "paState");
        try {
            // While the PA is on, the check runs until it is stopped.
            ReflectionHelpers.setStaticField(PaStatusMonitor.class, "paState", PlaybackControl.PaState.PA_ON);
            final PaOverrideDialogFragment held = PaOverrideDialogFragment.newInstance(activity.getSupportFragmentManager(), listener);
            held.startPaCheck();
            shadowOf(Looper.getMainLooper()).idle();
            // With the PA on, the dialog shows and no inactive call has been made yet.
            assertTrue(held.isChecking() && held.getDialog().isShowing());
            assertEquals(0, inactive.get());
            held.stopPaCheck();
            // Stopping the check makes the first onInactive call, ends checking and removes the
            // fragment.
            Portal.waitFor(() -> inactive.get() == 1);
            assertFalse(held.isChecking());
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(PaOverrideDialogFragment.TAG));

            // With the PA off, the check ends by itself.
            ReflectionHelpers.setStaticField(PaStatusMonitor.class, "paState", PlaybackControl.PaState.PA_OFF);
            final PaOverrideDialogFragment ended = PaOverrideDialogFragment.newInstance(activity.getSupportFragmentManager(), listener);
            ended.startPaCheck();
            // The same listener is reused, so its count moves from 1 to 2 when this check ends.
            Portal.waitFor(() -> inactive.get() == 2 && ended.isPaCheckFinished());
        } finally {
            ReflectionHelpers.setStaticField(PaStatusMonitor.class, "paState", state);
        }
    }
}
