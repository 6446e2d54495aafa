/* Stand-in for the Adobe player SDK's Notification, written for this project; it renders nothing. */
package com.adobe.mediacore.metadata;

public class Notification {
    public enum Type { ERROR }

    private final Type type;
    private final int code;
    private final Metadata metadata;
    private final Notification innerNotification;

    public Notification(Type type, int code, Metadata metadata, Notification innerNotification) {
        this.type = type;
        this.code = code;
        this.metadata = metadata;
        this.innerNotification = innerNotification;
    }

    public Type getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Notification getInnerNotification() {
        return innerNotification;
    }
}
