/*
 * Checks that MediaItem survives a round trip through a Parcel and is read back correctly from a
 * database cursor. throughParcel writes an item and rebuilds it with CREATOR, and the tests
 * compare every getter against the source. The cursor test covers both a full row and an older,
 * shorter column set.
 */
package com.solretra.ife.gogo_vision.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    /**
     * Writes the item, then rewinds the parcel to position 0 so reading starts at the first field
     * rather than the end. It then rebuilds the item with CREATOR and recycles the parcel.
     */
    private static MediaItem throughParcel(MediaItem item) {
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final MediaItem copy = MediaItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelKeepsEveryField() throws Exception {
        // The JSON keys ima, sy and ti fill box art, synopsis and title.
        final MediaItem item = new MediaItem(new JSONObject("{\"logicalMediaId\":\"1001\",\"appData\":\"{}\",\"duration\":5400,"
                + "\"ima\":\"http://i\",\"sy\":\"Synopsis\",\"ti\":\"Title\"}"));
        item.setPlaybackElapsedTime(42000);
        // A null expiry must come back from the parcel as null, not as a date.
        assertNull(throughParcel(item).getLicenseExpiry());
        // An expiry 1000 ms after the epoch lies in the past, so the copy must report itself
        // expired.
        item.setLicenseExpiry(new Date(1000));

        final MediaItem copy = throughParcel(item);
        assertEquals("1001", copy.getLogicalMediaId());
        assertEquals("{}", copy.getAppData());
        assertEquals(5400, copy.getDuration());
        assertEquals("http://i", copy.getBoxArt());
        assertEquals("Synopsis", copy.getSynopsis());
        assertEquals("Title", copy.getTitle());
        assertEquals(42000, copy.getPlaybackElapsedTime());
        // The start time is never set in this test, so the copy only has to match the original.
        assertEquals(item.getPlaybackStartTime(), copy.getPlaybackStartTime());
        assertEquals(new Date(1000), copy.getLicenseExpiry());
        assertTrue(copy.isExpired());
    }

    @Test
    public void cursorFillsFieldsUpToAMissingColumn() {
        final String[] columns = {"duration", "box_art", "logicalMediaId", "synopsis", "title", "playback_elapsed_time",
                "playback_start_time", "app_data", "playback_subtitle_index", "license_expiry"};
        final MatrixCursor cursor = new MatrixCursor(columns);
        // Values follow the column order: elapsed time 7, start time 8, subtitle index 2, expiry
        // 0.
        cursor.addRow(new Object[]{60, "b", "1001", "s", "t", 7, 8L, "{}", 2, 0L});
        cursor.moveToFirst();
        final MediaItem item = new MediaItem(cursor);
        assertEquals("t", item.getTitle());
        assertEquals(7, item.getPlaybackElapsedTime());
        assertEquals(8L, item.getPlaybackStartTime());
        assertEquals(2, item.getSubtitleIndex());
        // A stored expiry of 0 means none.
        assertNull(item.getLicenseExpiry());
        assertFalse(item.isExpired());

        // This cursor lacks the last three columns, yet the fields it does have are still read.
        // App data stays null.
        final MatrixCursor older = new MatrixCursor(new String[]{"duration", "box_art", "logicalMediaId", "synopsis", "title",
                "playback_elapsed_time", "playback_start_time"});
        older.addRow(new Object[]{60, "b", "1001", "s", "t", 7, 8L});
        older.moveToFirst();
        final MediaItem partial = new MediaItem(older);
        assertEquals("t", partial.getTitle());
        assertNull(partial.getAppData());
    }
}
