/* Stand-in for the Adobe player SDK's NotificationEvent, written for this project; it renders nothing. */
package com.adobe.mediacore;

import com.adobe.mediacore.metadata.Notification;

public class NotificationEvent {
    private final Notification notification;

    public NotificationEvent(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }
}
