package com.solretra.core.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.solretra.core.codes.LogCode;
import com.solretra.core.logging.impl.GogoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple timer to track playing time. Once the play duration has elapsed,
 * a completion accounting log is sent and the timer's resources are released.
 */
public final class PlaybackTimer {

    private final String mediaLoggerUrl;
    private final Runnable cleanupTask;
    private final Context context;
    private final HandlerThread thread;
    
    private long startTime;
    private long remainingMillis;

    /**
     * Static, so this flag is shared by every timer instance. Each new timer clears it in its
     * constructor.
     */
    private static boolean sessionEnded;
    
    private volatile Handler handler;
    private MediaPlayerItem2 mediaItem;
    
    public PlaybackTimer(final MediaPlayerItem2 item,
    		final Context context) {
        // The logger URL and duration are copied once here, so the item's load() config must
        // already have arrived when the timer is built. Otherwise these stay null and 0.
        mediaLoggerUrl = item.getMediaLoggerUrl();
        remainingMillis = item.getPlayDurationMillis();
        mediaItem = item;
        this.context = context;
        sessionEnded = false;
        
        thread = new HandlerThread("GGVMVC_Thread");
        thread.start();
        
        handler = new Handler(thread.getLooper());
        
        cleanupTask = new Runnable() {
            @Override
            public void run() {
				try {
					String encodedString = mediaItem.toJsonString();
					encodedString = URLDecoder.decode(encodedString, "UTF-8");
					JSONObject endingMediaJson = new JSONObject(encodedString);
					// Marks this accounting record as the session-ending event.
					endingMediaJson.put("eventType", "3");
					GogoLogger.getInstance().sendAccountingLog(endingMediaJson.toString(), mediaLoggerUrl);
				} catch (final JSONException | IllegalArgumentException e) {
					// IllegalArgumentException: text with a '%' that starts no escape, such as a
					// title "100% Wolf", can't be URL-decoded.
					GogoLogger.getInstance().sendAspLog(
							"ERROR",
							LogCode.ACCOUNTING_GRADE_LOG_FAIL.getCode(),
							0,
							"Data: none",
							"Possible app-data retrieval failure");
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} finally {
					// The session ends once its duration was played, whether or not the record
					// could be built.
					sessionEnded = true;
					GogoLogger.getInstance().debug("GGVMVC", "Clean up resources.");

					// Drops any callbacks still queued before the handler is released. After this,
					// start() and cancel() do nothing because handler is null.
					handler.removeCallbacksAndMessages(null);
					handler = null;

					thread.quit();
				}
            }
        };
    }

    /**
     * Resumes the countdown with whatever time is left. Calling it twice without pause() in
     * between posts the task twice.
     */
    public final void start(MediaPlayerItem2 item) {
        final Handler h = handler;
        if ((!sessionEnded) && (h != null)) {
        	mediaItem = item;
            // pause() measures the elapsed play time from this moment.
            startTime = System.currentTimeMillis();
            h.postDelayed(cleanupTask, remainingMillis);
        }
    }

    public final void pause() {
        // Only a running countdown is deducted from: a pause before any start(), or a second
        // pause, deducts nothing.
        if (!sessionEnded && startTime != 0) {
            cancel();
            // Deducts the time played since the last start(). Example: 20000 ms remaining, paused
            // 5000 ms after start() gives 15000 ms for the next start().
            remainingMillis = remainingMillis - (System.currentTimeMillis() - startTime);
            startTime = 0;
        }
    }

    /**
     * Removes only the pending completion task. It never marks the session ended.
     */
    public final void cancel() {
        final Handler h = handler;
        if ((!sessionEnded) && (h != null)) {
            h.removeCallbacks(cleanupTask);
        }
    }

    /**
     * Cancels the countdown and stops its thread, for a timer dropped before its duration was played.
     */
    public final void release() {
        cancel();
        thread.quit();
    }
}
