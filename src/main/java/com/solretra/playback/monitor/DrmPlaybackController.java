/*
 * Drives DRM for one MediaPlayer in two stages linked by the drmReady flag. preAuthenticate loads
 * metadata from a fixed URL and acquires a license for it; on success it sets drmReady and swaps
 * the player's resource to the configured HLS media. After that, the player's DRM_METADATA events
 * reach metadataInfoListener, which authenticates with a token built from the item config and then
 * acquires the content license through licenseCallback. Licenses go to registered UsageListeners
 * and failures to ErrorListeners, with a static resetCount allowing one DRM store reset and retry
 * before failures are reported outright. clearListeners undoes the constructor's registration.
 */
package com.solretra.playback.monitor;

import android.content.Context;

import com.adobe.mediacore.DRMMetadataInfoEvent;
import com.adobe.mediacore.DRMMetadataInfoEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.MediaPlayerItemConfig;
import com.adobe.mediacore.MediaResource;
import com.adobe.mediacore.drm.DRMLicense;
import com.adobe.mediacore.drm.DRMManager;
import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.drm.DRMMetadataInfo;
import com.adobe.mediacore.drm.DRMOperationCompleteListener;
import com.adobe.mediacore.metadata.AdSignalingMode;
import com.solretra.core.codes.LogCode;
import com.solretra.core.codes.SuccessCode;
import com.solretra.core.logging.impl.GogoLogger;
import com.solretra.core.session.MediaPlayerItem2;
import com.solretra.core.session.PlaybackController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Handles DRM pre-authorization, authentication and license acquisition for a media player.
 */
class DrmPlaybackController
{
    private static final String TAG = "b";
    /**
     * Static, so the single reset allowance is shared by every controller in the process; it
     * counts completed resets and nothing here lowers it.
     */
    private static int resetCount = 0;
    /**
     * Holds the application context rather than the one passed in, so the controller does not keep
     * an Activity alive.
     */
    private final Context context;
    private final PlaybackController owner;
    private final MediaPlayer mediaPlayer;
    private final MediaPlayerItem2 playerConfig;
    /**
     * CopyOnWriteArrayList lets DRM callback threads iterate while other code adds or clears; each
     * iteration sees a snapshot.
     */
    private final List<PlaybackController.UsageListener> licenseListeners = new CopyOnWriteArrayList<>();
    private final List<PlaybackController.ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Becomes true only after the pre-authorization license arrives, and goes back to false if
     * swapping in the media resource throws; until it is true, DRM_METADATA events are ignored.
     */
    private boolean drmReady = false;

    /**
     * Called when metadata info becomes available.
     */
    private final DRMMetadataInfoEventListener metadataInfoListener = new DRMMetadataInfoEventListener()
    {
        public final void onDRMMetadataInfo(DRMMetadataInfoEvent event)
        {
            final DRMMetadataInfo info = event.getDRMMetadataInfo();

            GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "DRM metadata available: " + info + ".");

            // A null info and an event that arrives before pre-authorization are both dropped with
            // the same log message.
            if (info == null || !drmReady)
            {
                GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "DrmMetadataInfo is null.");
                return;
            }

            // Retrieve the DRM Manager instance from the MediaPlayer
            final DRMManager drmManager = mediaPlayer.getDRMManager();
            if (drmManager == null)
            {
                GogoLogger.getInstance().error(DrmPlaybackController.TAG, "DRMManager is null.");
                return;
            }

            // The item config serialized as a query string serves as the token, used by
            // DrmHelper's token branches; the empty username and password below feed only the
            // username and password branch.
            final String token = playerConfig.toQueryString();

            String username = "";
            String password = "";

            // Each metadata event starts a new authentication round, and its completion issues the
            // license request, so license results flow into licenseCallback.
            DrmHelper.authenticate(drmManager, info.getDRMMetadata(), username, password, token, new DrmHelper.DrmAuthListener()
            {
                @Override
                public final void onAuthStart()
                {
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "DRM auth start.");
                    GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "DRM authentication started for DRM metadata at [" + info.getPrefetchTimestamp() + "].");
                }

                @Override
                public final void onAuthError(long majorCode, long minorCode)
                {
                    GogoLogger.getInstance().error(DrmPlaybackController.TAG, "DRM authentication failed. " + majorCode + " 0x" + Long.toHexString(minorCode));

                    // The remote log gets the major code only when it exceeds 9999, else 0; e.g.
                    // major 3300 logs 0 while 10100 logs 10100. The error listeners below get the
                    // raw major code either way.
                    long errorCode = 0;
                    if (majorCode > 9999)
                    {
                        errorCode = majorCode;
                    }

                    GogoLogger.getInstance().sendAspLog("ERROR", LogCode.DRM_AUTH_FAIL.getCode(), (int) errorCode, playerConfig.toJsonString(), "DRM auth failed: " + majorCode + ", " + minorCode);

                    notifyError(LogCode.DRM_AUTH_FAIL, (int) majorCode);
                }

                @Override
                public final void onAuthComplete()
                {
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "DRM auth complete.");
                    GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "Auth successful for DRM metadata at [" + info.getPrefetchTimestamp() + "].");

                    // info is captured from the event, so the license is requested for the same
                    // metadata that was just authenticated.
                    DrmHelper.acquireLicense(drmManager, info.getDRMMetadata(), licenseCallback);
                }
            });
        }
    };

    /**
     * Called on license acquisition events.
     */
    private final DrmHelper.DrmLicenseListener licenseCallback = new DrmHelper.DrmLicenseListener()
    {
        @Override
        public final void onLicenseStart()
        {
            GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "Started license acquisition");
            GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "License acquisition started.");
        }

        @Override
        public final void onLicenseAcquired2(DRMLicense license)
        {
            GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "License acquired: " + license);
            GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.DRM_LIC_SUCCESS.getCode(), 0, playerConfig.toJsonString(), "License acquired.");

            try
            {
                // With no UsageListener registered, the license is only logged as a warning;
                // otherwise each listener receives the logical media id and the license's offline
                // storage start and end.
                if (licenseListeners.isEmpty())
                {
                    GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "No mOnLicenseAvailableListener set.");
                    GogoLogger.getInstance().sendAspLog("WARN", 0, 0, playerConfig.toJsonString(), "No mOnLicenseAvailableListener set.");
                }
                else
                {
                    for (PlaybackController.UsageListener element : licenseListeners)
                    {
                        element.onUsage(playerConfig.getLogicalMediaId(), license.getOfflineStorageStartDate(), license.getOfflineStorageEndDate());
                    }
                }
            }
            catch (JSONException e)
            {
                // A JSONException inside the loop stops delivery to the remaining listeners and is
                // only logged.
                GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "JSON exception for mOnLicenseAvailableListener");
                GogoLogger.getInstance().sendAspLog("WARN", 0, 0, playerConfig.toJsonString(), "JSON exception for mOnLicenseAvailableListener");
                e.printStackTrace();
            }
        }

        @Override
        public final void onLicenseError(final long majorCode, final long minorCode)
        {
            GogoLogger.getInstance().error(DrmPlaybackController.TAG, "License acquisition error: " + majorCode);

            // Same rule as for auth errors: the remote log gets the major code only when it
            // exceeds 9999, else 0.
            long errorCode = 0;
            if (majorCode > 9999)
            {
                errorCode = majorCode;
            }

            GogoLogger.getInstance().sendAspLog("ERROR", LogCode.DRM_LIC_FAIL.getCode(), (int) errorCode, playerConfig.toJsonString(), "DRM license acquisition failed with error " + majorCode + ", " + minorCode + ". DRM Reset count: " + resetCount);
            GogoLogger.getInstance().checkLicenseServer((int) majorCode, playerConfig);

            // The first failure in the process triggers a DRM store reset; once a reset has
            // completed, resetCount is above 0 and later failures go straight to the error
            // listeners instead.
            if (!(resetCount > 0))
            {
                // Takes the shared manager from the application context for the reset.
                DRMManager drmManager = DRMManager.getSharedManager(context);

                drmManager.resetDRM(new DRMOperationCompleteListener()
                {
                    @Override
                    public final void onDRMOperationComplete()
                    {
                        // The count rises only when the reset completes, and then owner.prepare()
                        // restarts playback setup. If the reset errors, the count stays 0, no
                        // error listener hears of it, and a later license failure tries the reset
                        // again.
                        resetCount++;
                        GogoLogger.getInstance().sendAspLog("INFO", LogCode.DRM_LIC_FAIL.getCode(), (int) majorCode, playerConfig.toJsonString(), "DRM store reset for error " + majorCode + ".");
                        GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "Reset DRM successful for error: " + majorCode);
                        owner.prepare();
                    }

                    @Override
                    public final void onDRMError(final int majorCode, final int minorCode, final String message, final String details)
                    {
                        GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "DRM reset OperationError: " + majorCode);
                    }
                });
            }
            else
            {
                notifyError(LogCode.DRM_LIC_FAIL, (int) majorCode);
            }
        }
    };

    /**
     * Construct.
     *
     * @param appContext
     * @param owner
     * @param mediaPlayer
     * @param config
     */
    public DrmPlaybackController(final Context appContext, final PlaybackController owner, final MediaPlayer mediaPlayer, final MediaPlayerItem2 config)
    {
        // A null appContext throws here, since getApplicationContext is called on it.
        this.context = appContext.getApplicationContext();
        this.owner = owner;
        this.mediaPlayer = mediaPlayer;
        this.playerConfig = config;

        // Register event listeners.
        this.mediaPlayer.addEventListener(MediaPlayerEvent.DRM_METADATA, this.metadataInfoListener);
    }

    /**
     * Listener for licenses being acquired.
     *
     * @param listener
     */
    public final void addLicenseListener(final PlaybackController.UsageListener listener)
    {
        // Duplicates are kept, so a listener added twice is called twice.
        this.licenseListeners.add(listener);
    }

    /**
     * Listener for errors.
     *
     * @param listener
     */
    public final void addErrorListener(final PlaybackController.ErrorListener listener)
    {
        this.errorListeners.add(listener);
    }

    /**
     * Call during teardown to free listeners.
     */
    public final void clearListeners()
    {
        // Remove license listeners
        if (this.mediaPlayer != null)
        {
            // Removing the DRM_METADATA listener stops new authentication rounds; DRM requests
            // already issued still call back into licenseCallback and notifyError, which then see
            // the cleared lists.
            this.mediaPlayer.removeEventListener(MediaPlayerEvent.DRM_METADATA, this.metadataInfoListener);

        }

        this.licenseListeners.clear();
        this.errorListeners.clear();
    }

    /**
     * Conduct a pre authorization.
     */
    public final void preAuthenticate()
    {
        // With no player, pre-authorization is reported as failed right away with code 9000 and no
        // DRM work starts.
        if (this.mediaPlayer == null)
        {
            notifyError(LogCode.INDIV_FAIL, 9000);
            return;
        }

        // If the shared manager is null, the method returns with no callback and no error.
        final DRMManager drmManager = DRMManager.getSharedManager(this.context);
        if (drmManager != null)
        {
            // The metadata URL is fixed and independent of the media item; the license for it is
            // what gates drmReady.
            final String url = "http://cs.video.example/media/static/players/ReferencePlayer/onprem.metadata";

            DrmHelper.loadMetadata(drmManager, url, new DrmHelper.DrmMetadataListener()
            {
                @Override
                public final void onMetadataLoadStart()
                {
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "DRM pre-auth load meta-data start.");
                    GogoLogger.getInstance().verbose(DrmPlaybackController.TAG, "doPreDRMAuthentication:onLoadMetadataUrlStart");
                }

                @Override
                public final void onMetadataLoaded(DRMMetadata metadata)
                {
                    GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "DRM pre-auth load meta-data complete.");
                    // Pre-authorization goes straight to license acquisition without authenticate,
                    // using the metadata fetched from the fixed URL.
                    DrmHelper.acquireLicense(drmManager, metadata, new DrmHelper.DrmLicenseListener()
                    {
                        @Override
                        public void onLicenseStart()
                        {
                            GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(), 0, playerConfig.toJsonString(), "DRM pre-authorization started.");
                        }

                        @Override
                        public final void onLicenseAcquired2(DRMLicense license)
                        {
                            // Set before the resource swap so that the DRM_METADATA events the new
                            // resource produces are handled rather than dropped.
                            drmReady = true;

                            try
                            {

                                GogoLogger.getInstance().sendAspLog("INFO", SuccessCode.INDIV_SUCCESS.getCode(), 0, playerConfig.toJsonString(), "DRM pre-authorization successful.");

                                final String mediaUrl = playerConfig.getMediaFileUrl();
                                // Appends a fixed query parameter to the configured media URL and
                                // opens it as HLS with null metadata.
                                MediaResource resource = new MediaResource(mediaUrl + "?faxs=1", MediaResource.Type.HLS, null);

                                // Configure media item.
                                final MediaPlayerItemConfig token = new MediaPlayerItemConfig(context);
                                // No ad content is configured: default signaling mode, and null
                                // advertising metadata, ad tags and subscribed tags.
                                token.setAdSignalingMode(AdSignalingMode.DEFAULT);
                                token.setAdvertisingMetadata(null);
                                token.setAdTags(null);
                                token.setSubscribeTags(null);

                                // Apply to media player
                                mediaPlayer.replaceCurrentResource(resource, token);
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                // Any failure while building or applying the resource resets
                                // drmReady and reports INDIV_FAIL with code 0.
                                drmReady = false;
                                notifyError(LogCode.INDIV_FAIL, 0);
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                                drmReady = false;
                                notifyError(LogCode.INDIV_FAIL, 0);
                            }
                        }

                        @Override
                        public final void onLicenseError(final long majorCode, final long minorCode)
                        {
                            long code = 0;
                            // Same code rule as elsewhere: only a major code above 9999 reaches
                            // the remote log, else 0.
                            if (majorCode > 9999)
                            {
                                code = majorCode;
                            }

                            GogoLogger.getInstance().sendAspLog("ERROR", LogCode.INDIV_FAIL.getCode(), (int) code, playerConfig.toJsonString(), "DRM pre-auth acquisition failed with error " + majorCode + ", " + minorCode + ". DRM Reset count: " + resetCount);
                            GogoLogger.getInstance().checkIndividualization((int) majorCode, playerConfig);

                            // On the first failure the store is reset, and once that completes
                            // preAuthenticate runs again from the start. The error below is
                            // reported in every case, so listeners hear of a failure even when a
                            // retry follows.
                            if (!(resetCount > 0))
                            {
                                DRMManager drmManager = DRMManager.getSharedManager(context);

                                drmManager.resetDRM(new DRMOperationCompleteListener()
                                {
                                    @Override
                                    public final void onDRMOperationComplete()
                                    {
                                        resetCount++;
                                        GogoLogger.getInstance().sendAspLog("INFO", LogCode.INDIV_FAIL.getCode(), (int) majorCode, playerConfig.toJsonString(), "DRM store reset for error " + majorCode + ".");
                                        // The retry can reset at most once: resetCount is now
                                        // above 0, so a second failure only reports.
                                        preAuthenticate();
                                    }

                                    @Override
                                    public final void onDRMError(final int majorCode, final int minorCode, final String message, final String details)
                                    {
                                        GogoLogger.getInstance().debug(DrmPlaybackController.TAG, "DRM reset OperationError: " + majorCode);
                                    }
                                });

                            }

                            // Runs right after the reset is requested, so it comes before the
                            // outcome of any retry.
                            notifyError(LogCode.INDIV_FAIL, (int) majorCode);
                            GogoLogger.getInstance().verbose(DrmPlaybackController.TAG, "Error doPreDRMAuthentication, Major: " + majorCode + ", Minor: " + minorCode);
                        }
                    });
                }

                @Override
                public final void onMetadataLoadError()
                {
                    // Metadata load failures are only logged; no ErrorListener is told and
                    // drmReady stays false.
                    GogoLogger.getInstance().sendAspLog("ERROR", LogCode.INDIV_FAIL.getCode(), 0, playerConfig.toJsonString(), "DRM pre-auth load meta-data error.");
                    GogoLogger.getInstance().verbose(DrmPlaybackController.TAG, "doPreDRMAuthentication:onLoadMetadataUrlError");
                }
            });
        }
    }

    /**
     * Invoke error listeners.
     *
     * @param code
     * @param errorCode
     */
    private void notifyError(final LogCode code, final int errorCode)
    {
        // Iterates a snapshot of the list and passes owner so that each listener can tell which
        // controller failed.
        for (PlaybackController.ErrorListener element : this.errorListeners)
        {
            element.onError(this.owner, code, errorCode);
        }
    }
}
