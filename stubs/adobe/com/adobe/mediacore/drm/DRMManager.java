/* Stand-in for the Adobe player SDK's DRMManager, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads metadata in the stand-in's own "key=value" format (serverUrl, authenticationMethod,
 * authenticationDomain). Authentication always completes; licence acquisition always refuses,
 * as the licence server's stand-in does. Callbacks run on the calling thread.
 */
public class DRMManager {
    /** Major code reported for bytes that are not stand-in metadata. */
    public static final int INVALID_METADATA = 3300;
    /** Major code reported for every licence request. */
    public static final int LICENSE_REFUSED = 3322;

    private static DRMManager sharedManager;

    public static synchronized DRMManager getSharedManager(Context context) {
        if (sharedManager == null) {
            sharedManager = new DRMManager();
        }
        return sharedManager;
    }

    public DRMMetadata createMetadataFromBytes(byte[] bytes, DRMErrorListener listener) {
        Properties properties = new Properties();
        try {
            properties.load(new ByteArrayInputStream(bytes));
            DRMAuthenticationMethod method = DRMAuthenticationMethod.valueOf(properties.getProperty("authenticationMethod", ""));
            return new DRMMetadata(properties.getProperty("serverUrl"),
                    new DRMPolicy(method, properties.getProperty("authenticationDomain")));
        } catch (IOException | IllegalArgumentException e) {
            listener.onDRMError(INVALID_METADATA, 1, "No DRMAuthenticationMethod in the metadata", null);
            return null;
        }
    }

    public void authenticate(DRMMetadata metadata, String serverUrl, String domain, String user, String password,
                             DRMAuthenticateListener listener) {
        listener.onAuthenticationComplete(new byte[0]);
    }

    public void setAuthenticationToken(DRMMetadata metadata, String domain, byte[] token,
                                       DRMOperationCompleteListener listener) {
        listener.onDRMOperationComplete();
    }

    public void resetDRM(DRMOperationCompleteListener listener) {
        listener.onDRMOperationComplete();
    }

    public void acquireLicense(DRMMetadata metadata, DRMAcquireLicenseSettings settings,
                               DRMAcquireLicenseListener listener) {
        listener.onDRMError(LICENSE_REFUSED, 1, "Licence refused by the licence server's stand-in", null);
    }
}
