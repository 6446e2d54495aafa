package com.solretra.ife.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background job that removes stored media the server no longer serves, then broadcasts
 * "media_check_completed".
 */
public class MediaHealthService extends JobIntentService {
    public static final String TAG = MediaHealthService.class.getCanonicalName();

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService needs the same job id on every enqueue for this class, so 1000 must
        // stay fixed.
        enqueueWork(context, MediaHealthService.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Removes stored media that is no longer available on the server
        MediaDatabase db = new MediaDatabase(this);
        List<MediaItem> downloadedVideos = db.getMediaItems();

        for (MediaItem video : downloadedVideos) {
            try {
                // A JSON parse failure skips only this item; the loop continues with the rest.
                JSONObject appData = new JSONObject(video.getAppData());

                String localeInfo = appData.optString("localeInfo", null);
                String mediaId = appData.optString("logicalMediaId", null);

                // Items missing either value are kept without any server check.
                if (!TextUtils.isEmpty(localeInfo) && !TextUtils.isEmpty(mediaId)) {
                    // checkMediaExists returns true when the server gives no answer (no network,
                    // a timeout), so only an answer other than 2xx leads to removal.
                    if (!checkMediaExists(localeInfo, mediaId)) {
                        db.removeMediaItem(video);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        db.close();

        // Sent after every item has been processed, even when some items failed to parse.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("media_check_completed"));
    }

    /**
     * Returns true for a 2xx response, and when no response arrives at all; any other code gives
     * false. The connect timeout is 15 s and the read timeout is 10 s.
     */
    private boolean checkMediaExists(String localeInfo, String mediaId) {
        final String checkUrl = String.format("http://media.example/asp/api/media/%s/%s", localeInfo, mediaId);

        HttpURLConnection urlConnection = null;
        int responseCode = -1;

        try {
            URL url = new URL(checkUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.setConnectTimeout(15 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            responseCode = urlConnection.getResponseCode();
            // For 4xx/5xx codes getInputStream throws IOException, which ends in the same false
            // result.
            urlConnection.getInputStream().close();

            return (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299);

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            // No answer is no proof that the media is gone.
            if (responseCode == -1) {
                return true;
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return false;
    }
}
