/*
 * Fetches DRM metadata over HTTP, runs the authentication that the metadata's first policy asks
 * for, and requests licenses, reporting each stage through the three listener interfaces declared
 * here. The calls are meant to chain. loadMetadata hands a DRMMetadata to its listener, which can
 * pass it to authenticate or acquireLicense, and authenticate's completion can in turn start
 * acquireLicense. loadMetadata and authenticate work on a new thread for each call, so their
 * callbacks arrive off the caller's thread, while acquireLicense issues its request on the calling
 * thread. The static authTokenMode flag is the only state shared across calls, and it decides
 * which authentication branches act.
 */
package com.solretra.playback.monitor;

import com.adobe.mediacore.drm.DRMAcquireLicenseListener;
import com.adobe.mediacore.drm.DRMAcquireLicenseSettings;
import com.adobe.mediacore.drm.DRMAuthenticateListener;
import com.adobe.mediacore.drm.DRMAuthenticationMethod;
import com.adobe.mediacore.drm.DRMErrorListener;
import com.adobe.mediacore.drm.DRMLicense;
import com.adobe.mediacore.drm.DRMManager;
import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.drm.DRMOperationCompleteListener;
import com.adobe.mediacore.drm.DRMPolicy;
import com.adobe.mediacore.utils.StringUtils;
import com.solretra.core.logging.impl.GogoLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class to load DRM metadata, authenticate and acquire DRM licenses.
 */
final class DrmHelper
{

    /**
     * Callbacks for acquireLicense: onLicenseStart fires on the calling thread just before the
     * request, then onLicenseAcquired2 or onLicenseError arrives from the DRMManager's listener;
     * nothing fires when the metadata is null.
     */
    public interface DrmLicenseListener
    {
        /**
         * Notification to listeners that the license is starting a request.
         */
        void onLicenseStart();

        /**
         * Notification to listeners that the license was acquired.
         *
         * @param drmLicense
         */
        void onLicenseAcquired2(final DRMLicense drmLicense);

        /**
         * Notification to listeners that the license has encountered an error.
         *
         * @param majorCode
         * @param errorCode
         */
        void onLicenseError(final long majorCode, final long errorCode);
    }

    /**
     * Callbacks for authenticate: onAuthStart and onAuthError come only from the username and
     * password path, while onAuthComplete comes from that path or from a successful token set;
     * none fire when authenticate rejects its arguments.
     */
    public interface DrmAuthListener
    {
        /**
         * Notification to listeners that the authentication has started.
         */
        void onAuthStart();

        /**
         * Notification to listeners that the authentication has encountered an error.
         *
         * @param majorCode
         * @param minorCode
         */
        void onAuthError(final long majorCode, final long minorCode);

        /**
         * Notification to listeners that the authentication has completed.
         */
        void onAuthComplete();
    }

    /**
     * Callbacks for loadMetadata, all invoked on the worker thread except the immediate
     * onMetadataLoadError for an empty URL, which runs on the caller's thread with no
     * onMetadataLoadStart before it.
     */
    public interface DrmMetadataListener
    {
        /**
         * Notification to listeners that the metadata has started loading.
         */
        void onMetadataLoadStart();

        /**
         * Notification to listeners that the metadata has loaded.
         *
         * @param drmMetadata
         */
        void onMetadataLoaded(final DRMMetadata drmMetadata);

        /**
         * Notification to listeners that the metadata has encountered an error.
         */
        void onMetadataLoadError();
    }

    /**
     * Gates the branches in authenticate: while false, USERNAME_AND_PASSWORD and UNKNOWN policies
     * are acted on; while true, only ANONYMOUS is.
     */
    private static Boolean authTokenMode = false;

    /**
     * Load metadata for DRM.
     *
     * @param drmManager
     * @param metadataUrl
     * @param listener
     */
    public static void loadMetadata(final DRMManager drmManager, final String metadataUrl, final DrmMetadataListener listener)
    {
        // An empty URL fails on the calling thread, before any thread is created.
        if (StringUtils.isEmpty(metadataUrl))
        {
            listener.onMetadataLoadError();
            return;
        }

        new Thread()
        {
            public final void run()
            {
                listener.onMetadataLoadStart();

                byte[] metaBytes;
                try
                {
                    // The finally below closes the stream even if readStream throws, and an
                    // IOException from close itself lands in the IOException handler further down.
                    InputStream is = new URL(metadataUrl).openStream();
                    try
                    {
                        metaBytes = readStream(is);
                    }
                    finally
                    {
                        is.close();
                    }
                }
                catch (MalformedURLException e)
                {
                    // A malformed URL and an I/O failure both leave metaBytes null, which routes
                    // to onMetadataLoadError below; only the log message differs.
                    GogoLogger.getInstance().warn("DRMHelper", "Can't load meta data because " + metadataUrl + " is not a well formed URL");
                    metaBytes = null;
                }
                catch (IOException e)
                {
                    GogoLogger.getInstance().warn("DRMHelper", "Can't load metadata from " + metadataUrl + " because of an IOError: " + e.toString());
                    metaBytes = null;
                }

                if (metaBytes == null)
                {
                    listener.onMetadataLoadError();
                    return;
                }

                // Parse failures reach this DRMErrorListener, whose onDRMError logs the codes and
                // calls onMetadataLoadError.
                DRMMetadata drmMetadata = drmManager.createMetadataFromBytes(metaBytes, new DRMErrorListener()
                {
                    public final void onDRMError(final int majorCode, final int minorCode, final String message, final String reserved)
                    {
                        // The int minor code is widened to long before hex formatting, so a
                        // negative value prints sign-extended, e.g. -2 gives fffffffffffffffe.
                        GogoLogger.getInstance().debug("DRMHelper#onItemClick", "Error loading DRM metadata: " + majorCode + " 0x" + Long.toHexString(minorCode));

                        listener.onMetadataLoadError();
                    }
                });

                // A null result comes with onDRMError, which has already told the listener.
                if (drmMetadata == null)
                {
                    return;
                }

                // Only the first policy is examined; an absent or empty policy array yields false.
                boolean requiresAuthentication = (drmMetadata != null
                        && drmMetadata.getPolicies() != null
                        && drmMetadata.getPolicies().length != 0
                        && drmMetadata.getPolicies()[0].getAuthenticationMethod() == DRMAuthenticationMethod.USERNAME_AND_PASSWORD);

                // The listener receives the parsed metadata whatever authentication method its
                // policies name, and decides the next step itself.
                listener.onMetadataLoaded(drmMetadata);
            }
        }.start();
    }

    /**
     * Authenticate for DRM.
     *
     * @param drmManager
     * @param drmMetadata
     * @param username
     * @param password
     * @param authToken
     * @param listener
     */
    public static void authenticate(final DRMManager drmManager, final DRMMetadata drmMetadata, final String username, final String password, final String authToken, final DrmAuthListener listener)
    {
        // Parameter validation.
        if (drmMetadata == null)
        {
            // Each rejected argument is only logged and returns before the thread starts, so no
            // listener method is called.
            GogoLogger.getInstance().warn("DRMHelper", "DRM Metadata is null.");
            return;
        }
        if (drmManager == null)
        {
            GogoLogger.getInstance().warn("DRMHelper", "DRMManager is null.");
            return;
        }
        if (authToken == null)
        {
            GogoLogger.getInstance().warn("DRMHelper", "Authorization token is null.");
            return;
        }

        new Thread()
        {
            public final void run()
            {
                // Only the first policy decides the method, so metadata with several policies is
                // authenticated against index 0 alone.
                DRMPolicy drmPolicy = drmMetadata.getPolicies()[0];

                switch (drmPolicy.getAuthenticationMethod())
                {
                    // Runs only while authTokenMode is false; onAuthStart fires before the
                    // DRMManager request, and on success the returned token bytes are not kept,
                    // only completion is forwarded.
                    case USERNAME_AND_PASSWORD:
                    {
                        if (!authTokenMode)
                        {
                            GogoLogger.getInstance().debug("DRMHelper", " username = " + username);

                            listener.onAuthStart();

                            // Authenticate user
                            drmManager.authenticate(drmMetadata, drmMetadata.getServerUrl(), drmPolicy.getAuthenticationDomain(), username, password, new DRMAuthenticateListener()
                            {
                                public final void onAuthenticationComplete(byte[] authenticationToken)
                                {
                                    listener.onAuthComplete();
                                }

                                public final void onDRMError(int majorCode, int minorCode, String message, String reserved)
                                {
                                    listener.onAuthError(majorCode, minorCode);
                                }
                            });
                        }
                        break;
                    }

                    // Acts only while authTokenMode is true, installing the caller's token string
                    // as the authentication token for the policy's domain.
                    case ANONYMOUS:
                    {
                        if (authTokenMode)
                        {
                            // String.getBytes uses the platform default charset, so non-ASCII
                            // token characters are encoded however the device default dictates.
                            byte[] authData = authToken.getBytes();

                            try
                            {
                                drmManager.setAuthenticationToken(drmMetadata, drmPolicy.getAuthenticationDomain(), authData, new DRMOperationCompleteListener()
                                {
                                    public final void onDRMOperationComplete()
                                    {
                                        GogoLogger.getInstance().debug("DRMHelper", "authentication token set");
                                        listener.onAuthComplete();
                                    }

                                    // A failed token set is only logged; the listener gets neither
                                    // onAuthError nor onAuthComplete.
                                    public final void onDRMError(int majorCode, int minorCode, String msg, String reserved)
                                    {
                                        GogoLogger.getInstance().error("DRMHelper", "error setting authentication token: " + majorCode + " 0x" + Long.toHexString(minorCode));
                                    }
                                });
                            }
                            catch (RuntimeException e)
                            {
                                // A RuntimeException from setAuthenticationToken is logged and
                                // swallowed, again without any listener callback.
                                GogoLogger.getInstance().error("DRMHelper", "An error setting the authentication token, perhaps you didn't load metadata yet, or it didn't have any policies? " + e);
                            }
                        }
                        break;
                    }

                    // Does the same token installation as ANONYMOUS but under the opposite flag,
                    // so with authTokenMode false a policy of unknown method still gets the token.
                    case UNKNOWN:
                    {
                        if (!authTokenMode)
                        {
                            byte[] authData = authToken.getBytes();

                            try
                            {
                                drmManager.setAuthenticationToken(drmMetadata, drmPolicy.getAuthenticationDomain(), authData, new DRMOperationCompleteListener()
                                {
                                    public final void onDRMOperationComplete()
                                    {
                                        GogoLogger.getInstance().debug("DRMHelper", "authentication token set");
                                        listener.onAuthComplete();
                                    }

                                    public final void onDRMError(int majorCode, int minorCode, String msg, String reserved)
                                    {
                                        GogoLogger.getInstance().error("DRMHelper", "error setting authentication token: " + majorCode + " 0x" + Long.toHexString(minorCode));
                                    }
                                });
                            }
                            catch (RuntimeException e)
                            {
                                GogoLogger.getInstance().error("DRMHelper", "An error setting the authentication token, perhaps you didn't load metadata yet, or it didn't have any policies? " + e);
                            }
                        }
                        break;
                    }
                    // Any other authentication method makes no DRM call and no listener callback.
                    default:
                        break;
                }
            }
        }.start();
    }

    /**
     * Read given stream and return a byte array.
     *
     * @param input
     * @return
     * @throws IOException
     */
    private static byte[] readStream(final InputStream input) throws IOException
    {
        // Copies the whole stream into memory 1024 bytes at a time; for example a 2500-byte body
        // might arrive as reads of 1024, 1024 and 452, then -1 ends the loop and a 2500-byte array
        // is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int bytesRead = 0;
        byte[] buffer = new byte[1024];

        do
        {
            bytesRead = input.read(buffer);
            // A read of 0 bytes writes nothing and the loop continues; only -1 ends it.
            if (bytesRead > 0)
            {
                out.write(buffer, 0, bytesRead);
            }
        } while (bytesRead != -1);

        out.flush();

        return out.toByteArray();
    }

    /**
     * Acquire a license.
     *
     * @param drmManager
     * @param drmMetadata
     * @param listener
     */
    public static void acquireLicense(final DRMManager drmManager, final DRMMetadata drmMetadata, final DrmLicenseListener listener)
    {
        // Null metadata returns silently, before onLicenseStart.
        if (drmMetadata == null)
        {
            return;
        }

        GogoLogger.getInstance().debug("DRMHelper", "Acquiring license.");

        // Acquire license.
        if (listener != null)
        {
            // The listener is optional: each callback here is guarded by a null check.
            listener.onLicenseStart();
        }

        // ALLOW_SERVER is passed through unchanged; the result comes back through the anonymous
        // listener below, which logs it and forwards it.
        drmManager.acquireLicense(drmMetadata, DRMAcquireLicenseSettings.ALLOW_SERVER, new DRMAcquireLicenseListener()
        {
            public final void onDRMError(int majorCode, int minorCode, String detailedInfo, String userSpecifiedData)
            {
                GogoLogger.getInstance().error("DRMHelper", "Acquiring license. ERROR");
                if (listener != null)
                {
                    // The int codes widen to long for the listener; callers cast them back to int.
                    listener.onLicenseError(majorCode, minorCode);
                }
            }

            public final void onLicenseAcquired(DRMLicense drmLicense)
            {
                GogoLogger.getInstance().debug("DRMHelper", "license acquired.");
                if (listener != null)
                {
                    listener.onLicenseAcquired2(drmLicense);
                }
            }
        });
    }
}
