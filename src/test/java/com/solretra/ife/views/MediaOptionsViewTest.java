/*
 * Checks MediaOptionsView's audio and subtitle lists and the indices it passes to its listener.
 * Subtitles get an extra "none" row in front, so each list row is one past its option index, while
 * audio rows match track indices. The check mark follows the selected row. The main looper is
 * idled after each list change so the RecyclerViews lay out their rows before they are counted or
 * clicked.
 */
package com.solretra.ife.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solretra.content.model.item.ContentItem;
import com.solretra.content.model.item.impl.ContentItemImpl;
import com.solretra.content.model.option.ContentOption;
import com.solretra.content.model.option.impl.ContentOptionImpl;
import com.solretra.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaOptionsViewTest {

    @Test
    public void noneRowLeadsSubtitlesAndShiftsTheirIndex() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MediaOptionsView view = new MediaOptionsView(activity, null);
        activity.setContentView(view);
        final List<String> picks = new ArrayList<>();
        view.setOnMediaOptionSelectedListener(new MediaOptionsView.MediaOptionSelectedListener() {
            @Override
            public void onAudioTrackSelected(int selectedIndex) {
                picks.add("audio " + selectedIndex);
            }

            @Override
            public void onSubtitleSelected(int selectedIndex) {
                picks.add("subtitle " + selectedIndex);
            }

            @Override
            public void onSubtitlesDisabled() {
                picks.add("none");
            }

            @Override
            public void onCloseRequested() {
                picks.add("close");
            }
        });
        // Two audio tracks, with English selected.
        view.setAudioTracks(Arrays.<ContentItem>asList(new ContentItemImpl("1", "eng", "English", true, true),
                new ContentItemImpl("2", "spa", "Spanish", false, false)));
        final RecyclerView audio = view.findViewById(R.id.recycler_view_audio);
        final RecyclerView subtitles = view.findViewById(R.id.recycler_view_subtitles);
        // Two subtitle options with neither selected: the list shows three rows, and the check
        // sits on the leading none row.
        view.setSubtitles(subtitles(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, subtitles.getChildCount());
        assertEquals(View.VISIBLE, check(subtitles, 0));
        // Selecting French moves the check from row 0 to row 2.
        view.setSubtitles(subtitles(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, check(subtitles, 0));
        assertEquals(View.VISIBLE, check(subtitles, 2));

        // Row 2 reports subtitle 1 because the none row shifts it by one, and row 0 reports
        // subtitles disabled. Audio row 1 reports track 1 unshifted, and the close button asks to
        // close.
        subtitles.getChildAt(2).performClick();
        subtitles.getChildAt(0).performClick();
        audio.getChildAt(1).performClick();
        view.findViewById(R.id.close_btn).performClick();
        assertEquals(Arrays.asList("subtitle 1", "none", "audio 1", "close"), picks);
    }

    private static List<ContentOption> subtitles(boolean secondSelected) {
        return Arrays.<ContentOption>asList(new ContentOptionImpl("3", "eng", "English", false, false),
                new ContentOptionImpl("4", "fra", "French", false, secondSelected));
    }

    /**
     * Returns the visibility of the check mark inside the given row.
     */
    private static int check(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.media_option_enabled_check).getVisibility();
    }
}
