/*
 * Pins down when OptionsMediaController actually shows and which listener calls it makes. Showing
 * needs both a listener and the options menu marked viewable. hide reports to the listener whether
 * or not anything was showing, and a successful show reports once.
 */
package com.solretra.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsMediaControllerTest {

    @Test
    public void showsOnlyWithListenerWhileViewableAndTellsEveryHide() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        final OptionsMediaController controls = new OptionsMediaController(activity);
        controls.setMediaPlayer(new VideoView(activity));
        controls.setAnchorView(anchor);
        // With no listener set, show leaves the controls hidden.
        controls.show();
        assertFalse(controls.isShowing());

        final List<String> calls = new ArrayList<>();
        controls.setMediaOptionsListener(new OptionsMediaController.MediaOptionsListener() {
            @Override
            public void onControlsShown() {
                calls.add("shown");
            }

            @Override
            public void onControlsHidden() {
                calls.add("hidden");
            }

            @Override
            public void onOptionsClick() {
                calls.add("options");
            }
        });
        // With the menu not viewable, neither show nor show(0) displays anything, and no "shown"
        // call is recorded.
        controls.setOptionsMenuViewable(false);
        controls.show();
        controls.show(0);
        assertFalse(controls.isShowing());
        // hide still reports "hidden" although nothing was showing, which is why it leads the list
        // below.
        controls.hide();
        controls.setOptionsMenuViewable(true);
        // With a listener set and the menu viewable, show(0) displays the controls and reports
        // "shown".
        controls.show(0);
        assertTrue(controls.isShowing());
        assertEquals(Arrays.asList("hidden", "shown"), calls);
    }
}
