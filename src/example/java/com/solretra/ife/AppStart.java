/*
 * Drives the app inside Robolectric the way a device would, from a single JUnit method. start
 * makes sure something answers on the portal port, then hands each launch intent to run. run loops
 * in 10 ms steps: it starts the activities queued in the last step through startActivity, runs
 * scheduled jobs, advances the main looper and collects newly started intents. stack holds the
 * live activity controllers with the top screen first, and printed keeps each activity's last
 * printed screen, so print only writes changes.
 */
package com.solretra.ife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretra.Portal;
import com.solretra.ife.gogo_vision.media.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start (see README), not a test: Robolectric stands for Android and this does the host's
 * part. Robolectric creates the app from its manifest (IfeApplication); this starts the launcher
 * activity with each deep link in -Dlink in turn (or none), runs the main looper while the portal answers,
 * starts each activity the app starts, runs the jobs it schedules, and prints each screen reached
 * with its visible texts and rows. When nothing answers on 127.0.0.1:80 it starts the portal
 * stand-in with a fresh copy of stubs/portal/data (Portal.serve) for the length of the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the activities still alive, with the top of the back stack at the head; peek
     * gives the screen being shown.
     */
    private final Deque<ActivityController<?>> stack = new ArrayDeque<>();
    /**
     * Last printed screen per activity, texts included, which print compares against.
     */
    private final Map<Activity, String> printed = new HashMap<>();

    @Test
    public void start() throws Exception {
        // A half-second connect decides whether a portal is already up; the portal server is
        // started only when none answers.
        if (!portalAnswers()) {
            Portal.serve();
        }
        // One launch per deep link in -Dlink, in order; "-" (or none) launches from the home screen.
        for (String link : System.getProperty("link", "-").trim().split("\\s+")) {
            // An empty or "-" entry uses the launcher intent; any other entry becomes a browsable
            // VIEW intent, as a tapped link would be.
            final Intent launch = link.isEmpty() || link.equals("-")
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // When no activity of the app matches, the component stays null, and startActivity
            // reports the launch as leaving the app.
            launch.setComponent(launch.resolveActivity(app.getPackageManager()));
            run(launch);
        }
        // texts=true makes the final print compare texts too, so the last screen is printed again
        // if any text changed since its last print.
        print(stack.peek().get(), true);
    }

    private void run(Intent launch) throws Exception {
        final List<Intent> started = new ArrayList<>();
        started.add(launch);
        // Runs until nothing has happened for a second (real and device time move together).
        for (long quiet = 0, t = 0; quiet < 1000 && t < 60000; t += 10, quiet += 10) {
            // The non-short-circuit | runs runJobs and portalBusy on every step, even when intents
            // are pending. Any of the three resets quiet, so an idle app ends the loop after about
            // 100 steps, and a busy one stops at 6000 steps.
            final boolean busy = !started.isEmpty() | runJobs() | portalBusy();
            for (Intent intent : started) {
                startActivity(intent);
            }
            // Pending activities are started before the looper advances, so work they post runs
            // within this same step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            started.clear();
            // The most recent first: the last one started ends on top.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            quiet = busy ? 0 : quiet;
            if (stack.peek() != null) {
                print(stack.peek().get(), false);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Pauses the activity on top, builds the started one over it, and stops (or destroys when
     * finishing) the one below.
     */
    private void startActivity(Intent intent) {
        // Intents with no component, or aimed at another package, are only logged; nothing is
        // pushed and the current top stays.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            System.out.println("-> leaves the app: " + intent);
            return;
        }
        final ActivityController<?> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        try {
            final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("-> starts " + cls.getSimpleName() + extras(intent));
            // setup takes the new activity through create, start, resume and visible before it is
            // pushed, while the old top is already paused.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (Throwable e) {
            System.out.println("   failed: " + e);
            e.printStackTrace(System.out);
        }
        // The old top is stopped only when something new was pushed over it; if it called finish,
        // it is also destroyed and dropped.
        if (below != null && below != stack.peek()) {
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
        print(stack.peek().get(), false);
    }

    /**
     * Runs each pending JobIntentService job as the system would: creates the service, hands its
     * work to onHandleWork on a worker thread, then destroys it.
     */
    private boolean runJobs() throws Exception {
        final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            // Each job is cancelled before it runs, so the next call does not return it again.
            scheduler.cancel(job.getId());
            final Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            System.out.println("-> runs job " + job.getId() + ": " + cls.getSimpleName());
            final ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            // onHandleWork is a protected method of JobIntentService, so it is fetched there and
            // made accessible; invoke still runs the subclass's override.
            final Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // The work runs off the main thread; the intent handed over carries only the service
            // component, no extras.
            final Thread worker = new Thread(() -> {
                try {
                    work.invoke(service.get(), new Intent().setComponent(job.getService()));
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace(System.out);
                }
            });
            worker.start();
            // join waits at most 60 s, and destroy then runs whether or not the work has finished.
            worker.join(60000);
            service.destroy();
        }
        return !jobs.isEmpty();
    }

    /**
     * True while a request to the portal (an AsyncTask) is on its way.
     */
    private static boolean portalBusy() {
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts both running and queued tasks of the shared AsyncTask pool.
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    private static boolean portalAnswers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Prints the screen when its visible views changed (or, at the end, its texts).
     */
    private void print(Activity activity, boolean texts) {
        final List<String> lines = new ArrayList<>();
        describe(activity.getWindow().getDecorView(), lines);
        final String screen = String.join("\n   ", lines);
        // Mid-run prints compare screens with quoted texts removed, so only views appearing or
        // vanishing cause a print: title "Loading" and title "Movies" both reduce to title. The
        // stored screen keeps its texts for the final comparison.
        final String key = texts ? screen : screen.replaceAll("\"[^\"]*\"", "");
        final String last = printed.get(activity);
        if (last == null || !key.equals(texts ? last : last.replaceAll("\"[^\"]*\"", ""))) {
            printed.put(activity, screen);
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                    + (lines.isEmpty() ? "" : "\n   " + screen));
        }
    }

    private void describe(View view, List<String> out) {
        // isShown also checks ancestors, so a hidden container drops its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Views without an id get no name prefix; a named one is prefixed with its resource entry
        // name.
        final String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
        if (view instanceof TextView) {
            out.add(name + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && !name.isEmpty()) {
            out.add(name + view.getWidth() + "x" + view.getHeight() + (((ImageView) view).getDrawable() != null ? " image" : ""));
        } else if (view instanceof RecyclerView) {
            final RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                final List<String> row = new ArrayList<>();
                describe(list.getChildAt(i), row);
                out.add(name + "row " + i + ": " + String.join(", ", row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String extras(Intent intent) {
        // Starts with the data URI, then appends each extra as key=value; a MediaItem shows its
        // logical id and title.
        final StringBuilder out = new StringBuilder(intent.getData() != null ? " " + intent.getData() : "");
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                final Object value = intent.getExtras().get(key);
                out.append(" ").append(key).append("=").append(value instanceof MediaItem
                        ? "MediaItem " + ((MediaItem) value).getLogicalMediaId() + " \"" + ((MediaItem) value).getTitle() + "\"" : value);
            }
        }
        return out.toString();
    }
}
