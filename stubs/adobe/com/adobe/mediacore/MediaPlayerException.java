/* Stand-in for the Adobe player SDK's MediaPlayerException, written for this project; it renders nothing. */
package com.adobe.mediacore;

/** Thrown when an operation is not allowed in the player's current status. */
public class MediaPlayerException extends RuntimeException {
    private final String errorCode;

    public MediaPlayerException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
