/* Stand-in for the Adobe player SDK's DRMPolicy, written for this project; it renders nothing. */
package com.adobe.mediacore.drm;

public class DRMPolicy {
    private final DRMAuthenticationMethod authenticationMethod;
    private final String authenticationDomain;

    public DRMPolicy(DRMAuthenticationMethod authenticationMethod, String authenticationDomain) {
        this.authenticationMethod = authenticationMethod;
        this.authenticationDomain = authenticationDomain;
    }

    public DRMAuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    public String getAuthenticationDomain() {
        return authenticationDomain;
    }
}
