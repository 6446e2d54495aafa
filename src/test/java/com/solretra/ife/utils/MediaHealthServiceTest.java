/*
 * Tests MediaHealthService, the background job that drops stored titles the portal no longer
 * serves. Titles go into MediaDatabase, and the service is enqueued as a JobIntentService.
 * runPendingJob then acts as the system: it takes the pending job and hands its work to a fresh
 * service instance. A local "media_check_completed" broadcast marks the end of a run.
 */
package com.solretra.ife.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.solretra.Portal;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaHealthServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the pending media check job as the system would: a new service instance does its work.
     * Returns false when no job is pending.
     */
    public static boolean runPendingJob() {
        final Application app = RuntimeEnvironment.getApplication();
        final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the job with id 1000 is looked for; with none pending, nothing runs.
        if (scheduler.getPendingJob(1000) == null) {
            return false;
        }
        // Cancelling first means a later call finds only a newly enqueued job, not this one again.
        scheduler.cancel(1000);
        // The service is created, given one work intent directly and destroyed, which is how one
        // job run goes.
        final ServiceController<MediaHealthService> service = Robolectric.buildService(MediaHealthService.class).create();
        service.get().onHandleWork(new Intent(app, MediaHealthService.class));
        service.destroy();
        return true;
    }

    /**
     * JobIntentService keeps the JobScheduler of the first application it saw in a static map.
     */
    public static void reset() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    public static MediaItem item(String id, String appData) throws Exception {
        // Builds an item carrying the given raw app data, which need not be valid JSON.
        return new MediaItem(new JSONObject().put("logicalMediaId", id).put("appData", appData).put("ti", "T" + id).put("duration", 60));
    }

    @Test
    public void removesOnlyTitlesThePortalNoLongerServes() throws Exception {
        Portal.serve();
        // Clears the static enqueuer map so enqueue binds to this test's application and its
        // scheduler.
        reset();
        // With 1002 deleted from the portal, the check will find that title gone.
        Portal.delete("/asp/api/media/en/1002");
        final MediaDatabase database = new MediaDatabase(app);
        database.insert(item("1001", "{\"localeInfo\":\"en\",\"logicalMediaId\":\"1001\"}"));
        database.insert(item("1002", "{\"localeInfo\":\"en\",\"logicalMediaId\":\"1002\"}"));
        // Without a locale or a media id there is nothing to ask the portal: kept, as is bad JSON.
        database.insert(item("1003", "{\"logicalMediaId\":\"1003\"}"));
        database.insert(item("1004", "not json"));
        final List<Intent> completed = new ArrayList<>();
        // Records every completion broadcast so the test can count runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("media_check_completed"));

        MediaHealthService.enqueue(app, new Intent(app, MediaHealthService.class));
        // True only if enqueue scheduled a job.
        assertTrue(runPendingJob());
        // Idles the main looper so the local broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, completed.size());
        final List<String> kept = new ArrayList<>();
        for (MediaItem item : database.getMediaItems()) {
            kept.add(item.getLogicalMediaId());
        }
        // Only 1002 is removed: 1001 is still served, 1003 has no locale and 1004 holds no JSON.
        assertEquals("[1001, 1003, 1004]", kept.toString());

        // With no answer from the portal nothing is removed.
        final ProxySelector direct = Portal.unreachable("media.example");
        try {
            MediaHealthService.enqueue(app, new Intent(app, MediaHealthService.class));
            assertTrue(runPendingJob());
        } finally {
            ProxySelector.setDefault(direct);
        }
        // All three remaining rows survive the failed check.
        assertEquals(3, database.getMediaItems().size());
    }
}
