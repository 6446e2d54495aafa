/* Stand-in for the Adobe player SDK's DRMErrorListener, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public interface DRMErrorListener {
    void onDRMError(int majorCode, int minorCode, String message, String details);
}
