/* Stand-in for the Adobe player SDK's DRMAcquireLicenseSettings, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public enum DRMAcquireLicenseSettings {
    ALLOW_SERVER
}
