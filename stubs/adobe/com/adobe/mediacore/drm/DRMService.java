/* Stand-in for the Adobe player SDK's DRMService, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public interface DRMService {

    interface DRMEventListener {
        void onInitialized();

        void onError();
    }

    void setDRMEventListener(DRMEventListener listener);

    boolean isInitialized();

    void initialize();
}
