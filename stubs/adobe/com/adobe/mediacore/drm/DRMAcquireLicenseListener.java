/* Stand-in for the Adobe player SDK's DRMAcquireLicenseListener, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public interface DRMAcquireLicenseListener extends DRMErrorListener {
    void onLicenseAcquired(DRMLicense license);
}
