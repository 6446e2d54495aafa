package com.solretra.ife.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.solretra.Portal;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.preferences.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * The title's app data as JSON. launchPlayer sends it URL-encoded through Portal.encode, and
     * each field is expected back either on the MediaItem or in UserPreferences.
     */
    private static final String APP_DATA = "{\"logicalMediaId\":\"1001\",\"localeInfo\":\"en\",\"macAddress\":\"02:00:5e:10:00:01\","
            + "\"cacheId\":\"cache-1001\",\"ti\":\"Cloud Harbor\",\"duration\":\"5400\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the launcher, so the tests read back the rows it stored.
     */
    private final MediaDatabase database = new MediaDatabase(app);

    private LauncherActivity launch(String link) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /**
     * Launches with the deep link and returns the MediaItem handed to PlayerActivity.
     */
    private MediaItem launchPlayer() throws Exception {
        assertTrue(launch("ife://open?app-data=" + Portal.encode(APP_DATA)).isFinishing());
        final Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // TaskStackBuilder starts the parent first, so PlayerActivity is on top of MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The extras are unparcelled with the app's class loader so that the MediaItem inside them
        // can be read.
        player.setExtrasClassLoader(MediaItem.class.getClassLoader());
        return player.getParcelableExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY");
    }

    @Test
    public void launchWithoutDeepLinkOpensMain() {
        // Covers no data at all, a link with no query, an app-data value that is not valid JSON,
        // and an empty JSON object; each must open MainActivity and nothing else.
        for (String link : new String[]{null, "ife://open", "ife://open?app-data=%7Bnot-json", "ife://open?app-data=%7B%7D"}) {
            final LauncherActivity launcher = launch(link);
            final Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals(link, MainActivity.class.getName(), next.getComponent().getClassName());
            assertNull(link, shadowOf(launcher).getNextStartedActivity());
            assertTrue(launcher.isFinishing());
        }
        // None of these launches may store a title.
        assertTrue(database.getMediaItems().isEmpty());

        // MainActivity is paused after setup so that its receivers are not left running when the
        // test ends.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        assertNotNull(main.findViewById(R.id.library_recyclerview));
        assertNotNull(main.findViewById(R.id.storefront_button));
    }

    @Test
    public void deepLinkStoresTitleAndOpensPlayerOverMain() throws Exception {
        final MediaItem item = launchPlayer();
        assertEquals("1001", item.getLogicalMediaId());
        assertEquals("Cloud Harbor", item.getTitle());
        assertEquals(5400, item.getDuration());
        assertEquals(APP_DATA, item.getAppData());
        final UserPreferences preferences = new UserPreferences(app);
        assertEquals("02:00:5e:10:00:01", preferences.getMacAddress());
        assertEquals("cache-1001", preferences.getCacheId());
        assertEquals("Cloud Harbor", database.getItem("1001").getTitle());
    }

    @Test
    public void storedTitleIsReusedUnlessExpiredThenAllAreReplaced() throws Exception {
        // The first launch stores title 1001. The elapsed time set on the stored copy must come
        // back on the next launch, which shows the stored row is reused instead of being rebuilt
        // from the link.
        launchPlayer();
        final MediaItem stored = database.getItem("1001");
        stored.setPlaybackElapsedTime(42000);
        database.insert(stored);
        assertEquals(42000, launchPlayer().getPlaybackElapsedTime());
        assertEquals(1, database.getMediaItems().size());

        // Once the stored licence has expired and a second title 1002 sits beside it, the next
        // launch must replace every row with a fresh 1001: elapsed time 0, no licence expiry and a
        // single row.
        stored.setLicenseExpiry(new Date(System.currentTimeMillis() - 1000));
        database.insert(stored);
        final JSONObject other = new JSONObject(APP_DATA).put("logicalMediaId", "1002").put("appData", "x");
        database.insert(new MediaItem(other));
        final MediaItem fresh = launchPlayer();
        assertEquals(0, fresh.getPlaybackElapsedTime());
        assertNull(fresh.getLicenseExpiry());
        assertEquals(1, database.getMediaItems().size());
        assertEquals(0, database.getItem("1001").getPlaybackElapsedTime());
    }
}
