package com.solretra.ife.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.TaskStackBuilder;

import com.bugsnag.android.Bugsnag;
import com.solretra.airborne.api.ServiceFactory;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.preferences.UserPreferences;
import com.solretra.ife.utils.AnalyticsTracker;
import com.solretra.ife.utils.AppLogger;

import org.json.JSONObject;

/**
 * Launches the application. Opens the player for the media passed in the launching intent, or the main screen otherwise.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bugsnag.setContext("LauncherActivity");
        AppLogger.getInstance().log("LauncherActivity", "LAUNCHING PLAYER");
        loadMedia();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Bugsnag.leaveBreadcrumb("LauncherActivity:onResume");
        AnalyticsTracker.getInstance().startLifecycle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bugsnag.leaveBreadcrumb("LauncherActivity:onPause");
        AnalyticsTracker.getInstance().pauseLifecycle();
    }

    /**
     * Reads the media from the intent's "app-data" parameter and launches the PlayerActivity with it,
     * or the MainActivity if there is none or it can't be read.
     */
    private void loadMedia() {

        if (getIntent().getData() != null) {
            // Null when the URI has no "app-data" query parameter.
            final String appData
                    = getIntent().getData().getQueryParameter("app-data");

            final MediaDatabase database = new MediaDatabase(this);
            try {
                // Any failure from here on, whether network, JSON or database, falls back to
                // MainActivity through the catch.
                final JSONObject jsonObject = ServiceFactory.create().getMetadata(appData);
                // Added before MediaItem is built from this JSON, so the item carries the raw
                // app-data.
                jsonObject.put("appData", appData);
                final UserPreferences preferences = new UserPreferences(this);
                // getString throws when the key is missing. That sends the user to MainActivity
                // before any media is stored.
                preferences.setMacAddress(jsonObject.getString("macAddress"));
                preferences.setCacheId(jsonObject.getString("cacheId"));

                MediaItem mediaItem = new MediaItem(jsonObject);
                MediaItem tempMediaItem = database.getItem(mediaItem.getLogicalMediaId());
                // Items are matched by logical media id. Expiry is read from the stored item (a
                // freshly fetched one has none), and when it is expired every stored item is
                // cleared, not only the matching one.
                if (tempMediaItem == null) {
                    // There is no stored item, we store it.
                    database.insert(mediaItem);
                } else if (tempMediaItem.isExpired()) {
                    // The item is expired, we remove all the stored media and store the new one.
                    database.removeAll();
                    database.insert(mediaItem);
                } else {
                    // The item is already stored, we use it instead of the one from the intent.
                    mediaItem = tempMediaItem;
                }
                launchPlayer(mediaItem);
            } catch (final Exception e) {
                Bugsnag.notify(e);
                e.printStackTrace();
                launchMain();
            } finally {
                // Runs on both the success and failure paths, after the next activity has already
                // been started.
                database.close();
            }
        } else {
            launchMain();
        }
    }

    /**
     * Launches the PlayerActivity with a MediaItem as extra.
     *
     * @param mediaItem The MediaItem to pass to the PlayerActivity.
     */
    private void launchPlayer(@NonNull final MediaItem mediaItem) {
        final Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY", mediaItem);
        // Lets the receiving side unparcel the MediaItem extra with its own class loader.
        intent.setExtrasClassLoader(MediaItem.class.getClassLoader());
        // Adds the parent activities so that back navigation returns to them.
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent)
                .startActivities();
        // Removes the launcher from the back stack.
        finish();
    }

    /**
     * Launches the MainActivity.
     */
    private void launchMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Removes the launcher from the back stack, so back leaves MainActivity directly.
        finish();
    }

}
