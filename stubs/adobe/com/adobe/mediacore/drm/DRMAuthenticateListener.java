/* Stand-in for the Adobe player SDK's DRMAuthenticateListener, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public interface DRMAuthenticateListener extends DRMErrorListener {
    void onAuthenticationComplete(byte[] authenticationToken);
}
