/*
 * Decides what the main screen shows from the in-flight network state and the stored media
 * library. Each resume shows animated loading dots, reads the current network state and passes it
 * to applyNetworkType, which either starts the media health service, shows the ground message or
 * hands off to LandingActivity and finishes. When a media_check_completed broadcast arrives,
 * refreshLibraryState reads the database and shows the title list or the first-time landing
 * message. The state field starts as GROUND and only refreshLibraryState changes it; once it
 * leaves GROUND, network-change broadcasts are ignored. Both local receivers are registered in
 * onResume and unregistered in onPause.
 */
package com.solretra.ife.views.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.solretra.ife.R;
import com.solretra.ife.gogo_vision.adapter.LibraryAdapter;
import com.solretra.ife.gogo_vision.media.MediaItem;
import com.solretra.ife.preferences.MediaDatabase;
import com.solretra.ife.utils.AnalyticsTracker;
import com.solretra.ife.utils.AppLogger;
import com.solretra.ife.utils.IntentResolver;
import com.solretra.ife.utils.LanguageNames;
import com.solretra.ife.utils.MediaHealthService;
import com.solretra.ife.utils.NetworkStateReceiver;

import java.util.List;

/**
 * Main activity showing either ground or air states.
 * On the ground we show a message about the ground state.
 * In the air we show a list of titles to browse.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only refreshLibraryState moves this off GROUND, and networkReceiver checks it before
     * reacting to any network change.
     */
    private MainState state = MainState.GROUND;
    /**
     * Created in onCreate, opened on each resume and closed in onDestroy; refreshLibraryState and
     * item clicks read and remove entries through it.
     */
    private MediaDatabase libraryDb;
    private Toolbar toolbar;
    private Button storefrontButton;
    private RecyclerView recyclerView;
    private TextView loadingDots;
    private View messageView;
    private View blueLayout;
    private ImageView reelLibrary;
    /**
     * Created on the main thread, so the dots animator and its rescheduling run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cycles the text by its length every 250 ms: "." has length 1 and becomes ". .", length 3
     * becomes ". . .", and length 5 (or empty) falls to the default and restarts at ".".
     */
    private final Runnable dotsAnimator = new Runnable() {
        @Override
        public void run() {
            // Looked up again on each tick; if the view is gone the loop stops because it is not
            // posted again.
            TextView loadingDots = findViewById(R.id.loading_dots);
            if (loadingDots == null) {
                return;
            }
            switch (loadingDots.length()) {
                case 1:
                    loadingDots.setText(". .");
                    break;
                case 3:
                    loadingDots.setText(". . .");
                    break;
                default:
                    loadingDots.setText(".");
            }
            // Reposts itself, so the loop runs until removeCallbacks is called in showLoadingDots,
            // showLanding or onDestroy.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Bugsnag.setContext(MainActivity.class.getSimpleName());
        // Must run before onResume, because showLoadingDots and the landing methods use the view
        // fields assigned there.
        setupViews();

        libraryDb = new MediaDatabase(this);
    }

    @Override
    protected void onDestroy() {
        if (libraryDb != null) {
            libraryDb.close();
        }
        super.onDestroy();
        // Stops the dots loop so the handler holds no pending callback after the activity is gone.
        handler.removeCallbacks(dotsAnimator);

        // Only a real finish clears the first-time flag, so a configuration-change recreate still
        // shows the first-time message; after that, an empty library in the air goes straight to
        // LandingActivity.
        if (isFinishing()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("com.solretra.ife.firstTimeInAir", false).apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bugsnag.leaveBreadcrumb(MainActivity.class.getSimpleName() + ":onResume");
        AnalyticsTracker.getInstance().startLifecycle(this);
        // Dots are shown first so the screen has a waiting state until a network state or media
        // check decides the view.
        showLoadingDots();
        // Opened before the receivers are registered, since mediaCheckReceiver reads the database
        // as soon as a check completes.
        libraryDb.open();

        final IntentFilter networkFilter = new IntentFilter("GVNETWORK_ON_NETWORK_CHANGED");
        // Delivers updates from NetworkStateReceiver through the local broadcast manager; only
        // acted on while state is GROUND.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, networkFilter);

        final IntentFilter mediaFilter = new IntentFilter("media_check_completed");
        // Triggers refreshLibraryState, which is the only path that shows the library or the
        // first-time landing message.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaCheckReceiver, mediaFilter);

        /* Doing an additional network check here to make sure from the UI standpoint we have the correct state */
        NetworkStateReceiver.NetworkState networkState = NetworkStateReceiver.getCurrentState();
        // applyNetworkType below still uses the value read before the refresh.
        if (networkState != NetworkStateReceiver.NetworkState.video_service) {
            AppLogger.getInstance().info(getClass().getSimpleName(), "We don't have video service.  Do network check again to be sure");
            NetworkStateReceiver netStateReceiver = new NetworkStateReceiver();
            // Asks for a fresh state; any later result can arrive through the
            // GVNETWORK_ON_NETWORK_CHANGED broadcast handled by networkReceiver.
            netStateReceiver.refreshState(this);
        }

        /* Set the UI elements based on our network state */
        applyNetworkType(networkState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Bugsnag.leaveBreadcrumb(MainActivity.class.getSimpleName() + ":onPause");
        AnalyticsTracker.getInstance().pauseLifecycle();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaCheckReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shows the app's version name in a dialog; the item counts as handled even if the package
        // lookup fails.
        if (item.getItemId() == R.id.action_about) {
            try {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_title))
                        .setMessage(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                        .show();
            } catch (PackageManager.NameNotFoundException e) {
                Bugsnag.notify(e);
                e.printStackTrace();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logic to handle a network type change.
     *
     * @param networkState video_service, in_air, ground, off
     */
    private void applyNetworkType(NetworkStateReceiver.NetworkState networkState) {
        Log.d(getClass().getSimpleName(), "Modifying UI based on network type change " + networkState);

        // in_air and off both leave this screen for LandingActivity with a matching reason; ground
        // shows the ground message here; video_service starts the media check whose result comes
        // back as media_check_completed; any other value keeps the dots spinning.
        switch (networkState) {
            case video_service:
                startMediaHealth();
                break;

            case in_air:
                openLanding(this, LanguageNames.PlaybackError.NO_VIDEO_SERVICE);
                break;

            case off:
                openLanding(this, LanguageNames.PlaybackError.NOWIFI);
                break;

            case ground:
                showLanding(false);
                break;

            default:
                showLoadingDots();
        }
    }

    /**
     * Initialize the layout views and events.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.gogo_tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        loadingDots = findViewById(R.id.loading_dots);
        blueLayout = findViewById(R.id.library_blue_layout);
        messageView = findViewById(R.id.library_messageview);
        recyclerView = findViewById(R.id.library_recyclerview);
        reelLibrary = findViewById(R.id.reel_library);
        storefrontButton = findViewById(R.id.storefront_button);
        // Opens the storefront in a browser only if some app can handle the view intent; otherwise
        // it only logs a warning.
        storefrontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://storefront.example/app"));
                if (IntentResolver.canResolve(getApplicationContext(), browse)) {
                    startActivity(browse);
                } else {
                    AppLogger.getInstance().warn("MainActivity", "Browser for exploring media library is not installed");
                }
            }
        });
    }

    /**
     * Show a looping series of '.' while waiting to get network state.
     */
    private void showLoadingDots() {
        // Removing first keeps a single dots loop, since onResume and applyNetworkType can both
        // call this.
        handler.removeCallbacks(dotsAnimator);

        toolbar.setVisibility(View.GONE);
        blueLayout.setVisibility(View.VISIBLE);

        messageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        reelLibrary.setVisibility(View.GONE);
        loadingDots.setVisibility(View.VISIBLE);

        handler.postDelayed(dotsAnimator, 250);
    }

    /**
     * Show the landing page based on whether the user is in the air.
     *
     * @param inAir is the user in the air?
     */
    private void showLanding(Boolean inAir) {
        // Stops the dots before the message replaces them.
        handler.removeCallbacks(dotsAnimator);

        loadingDots.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        blueLayout.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        reelLibrary.setVisibility(View.GONE);

        TextView header = findViewById(R.id.header);
        TextView subHeader = findViewById(R.id.description);

        // With inAir true, the first-time flag (default true until onDestroy on finish clears it)
        // picks between the first-time message with the storefront button and an immediate
        // hand-off to LandingActivity with NONE.
        if (inAir) {
            boolean firstTime = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getBoolean("com.solretra.ife.firstTimeInAir", true);
            if (firstTime) {
                header.setText(R.string.landingMainFirstTimeAir);
                subHeader.setText(R.string.landingDescFirstTimeAir);
                storefrontButton.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
                // openLanding finishes this activity, so nothing after this point is shown.
                openLanding(this, LanguageNames.PlaybackError.NONE);
            }
        } else {
            header.setText(R.string.landingMainGround);
            subHeader.setText(R.string.landingDescGround);
            storefrontButton.setVisibility(View.GONE);
        }
    }

    /**
     * Show the media library when the user is in the air.
     *
     * @param items is a list of the available library entries
     */
    private void showLibrary(final List<MediaItem> items) {
        // Built again on each call, so a later media check replaces the list with the current
        // database contents.
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        LibraryAdapter adapter = new LibraryAdapter(MainActivity.this, items, new LibraryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // An expired title is removed from the database and the user is sent to
                // LandingActivity with EXPIRED, which also finishes this screen; otherwise the
                // item is passed to PlayerActivity under the extra key it reads.
                if (items.get(position).isExpired()) {
                    libraryDb.removeMediaItem(items.get(position));
                    openLanding(getApplicationContext(), LanguageNames.PlaybackError.EXPIRED);
                } else {
                    Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                    intent.putExtra("INTENT_EXTRA_GV_LIBRARY_ENTRY", items.get(position));
                    startActivity(intent);
                }
            }
        });

        toolbar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        blueLayout.setVisibility(View.GONE);
        reelLibrary.setVisibility(View.VISIBLE);

        // The library list is locked to portrait once shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Start the Media Health service.
     */
    private void startMediaHealth() {
        // Enqueued with the application context so the work is not tied to this activity instance.
        Intent i = new Intent(getApplicationContext(), MediaHealthService.class);
        MediaHealthService.enqueue(getApplicationContext(), i);
    }

    /**
     * Update the UI from the main thread when we enter another state that requires an update.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // After refreshLibraryState has set an air state, network broadcasts no longer change
            // the screen.
            if (state != MainState.GROUND) {
                Log.d("MainActivity", "We are in the air. Check network status only on user interaction.");
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The action, extras and a non-null NetworkState extra must all be
                            // present before the UI changes; a wrong extra type lands in the catch
                            // and is only printed.
                            if (!TextUtils.isEmpty(intent.getAction())
                                    && intent.getAction().equals("GVNETWORK_ON_NETWORK_CHANGED")
                                    && intent.getExtras() != null) {

                                NetworkStateReceiver.NetworkState networkType = (NetworkStateReceiver.NetworkState) intent.getExtras().getSerializable("GVNETWORK_TYPE_INTENT_EXTRA");

                                if (networkType != null) {
                                    applyNetworkType(networkType);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    /**
     * Wait until we have the state of the media library before we can decide what to show on the UI.
     */
    private final BroadcastReceiver mediaCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Run on the UI thread because it updates views and reads the database.
                    refreshLibraryState();
                }
            });
        }
    };

    /**
     * Update the UI to show the library or empty landing page.
     */
    private void refreshLibraryState() {
        Log.d(getClass().getSimpleName(), "Updating UI since user has video service");

        List<MediaItem> libraryEntries = libraryDb.getMediaItems();

        // Example: zero entries gives AIR_NO_TITLES and the first-time landing path; three entries
        // gives AIR_SHOWING_TITLES and the list.
        state = (libraryEntries.size() == 0) ? MainState.AIR_NO_TITLES : MainState.AIR_SHOWING_TITLES;

        if (state == MainState.AIR_NO_TITLES) {
            showLanding(true);
        } else {
            showLibrary(libraryEntries);
        }
    }

    /**
     * Open the landing page with an environmental parameter to explain the state.
     *
     * @param context Context
     * @param playbackError State of title playback
     */
    private void openLanding(final Context context, final LanguageNames.PlaybackError playbackError) {
        // The reason is passed under LANDING_STATE_INTENT_EXTRA for LandingActivity to explain the
        // state.
        final Intent landingIntent = new Intent(context, LandingActivity.class);
        landingIntent.putExtra("LANDING_STATE_INTENT_EXTRA", playbackError);

        startActivity(landingIntent);
        // Finishing removes this screen from the back stack, and the finishing check in onDestroy
        // then clears the first-time flag.
        finish();
    }

    private enum MainState {
        GROUND,
        AIR_NO_TITLES,
        AIR_SHOWING_TITLES
    }
}
