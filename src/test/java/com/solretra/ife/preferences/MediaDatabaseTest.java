/*
 * Checks that MediaDatabase keeps one row per logical media id and stores every MediaItem field.
 * Items are inserted, one id twice, and read back with getItem and getMediaItems. They are then
 * removed singly and all at once, and the database is closed at the end.
 */
package com.solretra.ife.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solretra.ife.gogo_vision.media.MediaItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    private final MediaDatabase database = new MediaDatabase(RuntimeEnvironment.getApplication());

    /**
     * Builds an item whose every field derives from id, so a stored row can be matched to its
     * source.
     */
    private static MediaItem item(String id) throws Exception {
        return new MediaItem(new JSONObject().put("logicalMediaId", id).put("appData", "{\"id\":\"" + id + "\"}")
                .put("ti", "T" + id).put("sy", "S" + id).put("ima", "I" + id).put("duration", 60));
    }

    @Test
    public void keepsOneRowPerTitle() throws Exception {
        database.insert(item("1001"));
        database.insert(item("1002"));
        final MediaItem update = item("1001");
        update.setPlaybackElapsedTime(5000);
        update.setLicenseExpiry(new Date(123456789L));
        // Inserting 1001 again replaces its row instead of adding one. Two rows remain, and 1001
        // now holds update's elapsed time, start time and expiry.
        database.insert(update);

        final List<MediaItem> items = database.getMediaItems();
        assertEquals(2, items.size());
        final MediaItem stored = database.getItem("1001");
        assertEquals("T1001", stored.getTitle());
        assertEquals("S1001", stored.getSynopsis());
        assertEquals("I1001", stored.getBoxArt());
        assertEquals(60, stored.getDuration());
        assertEquals("{\"id\":\"1001\"}", stored.getAppData());
        assertEquals(5000, stored.getPlaybackElapsedTime());
        assertEquals(update.getPlaybackStartTime(), stored.getPlaybackStartTime());
        assertEquals(new Date(123456789L), stored.getLicenseExpiry());
        // An id made of quotes and an OR clause matches no row, because the lookup compares it as
        // a plain value.
        assertNull(database.getItem("1' OR '1'='1"));

        database.removeMediaItem(stored);
        assertNull(database.getItem("1001"));
        // After removing 1001, 1002 is the only row left.
        assertEquals("1002", database.getMediaItems().get(0).getLogicalMediaId());
        database.removeAll();
        assertTrue(database.getMediaItems().isEmpty());
        database.close();
    }
}
