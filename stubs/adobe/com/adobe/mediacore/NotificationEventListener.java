/* Stand-in for the Adobe player SDK's NotificationEventListener, written for this project; it renders nothing. */
package com.adobe.mediacore;

public interface NotificationEventListener extends MediaPlayerEventListener {
    void onNotification(NotificationEvent event);
}
