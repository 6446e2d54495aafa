/* Stand-in for the Adobe player SDK's DRMOperationCompleteListener, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public interface DRMOperationCompleteListener extends DRMErrorListener {
    void onDRMOperationComplete();
}
