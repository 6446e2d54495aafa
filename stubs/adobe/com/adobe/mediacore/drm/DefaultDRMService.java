/* Stand-in for the Adobe player SDK's DefaultDRMService, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

import android.content.Context;

public class DefaultDRMService implements DRMService {
    private DRMEventListener listener;
    private boolean initialized;

    public DefaultDRMService(Context context) {
    }

    @Override
    public void setDRMEventListener(DRMEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void initialize() {
        initialized = true;
        if (listener != null) {
            listener.onInitialized();
        }
    }
}
