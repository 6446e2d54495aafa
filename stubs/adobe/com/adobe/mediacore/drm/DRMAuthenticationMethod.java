/* Stand-in for the Adobe player SDK's DRMAuthenticationMethod, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public enum DRMAuthenticationMethod {
    ANONYMOUS, USERNAME_AND_PASSWORD, UNKNOWN
}
