/*
 * Builds the media service implementation, backed by a new HTTP client on each call.
 */
package com.solretra.airborne.api;

import com.solretra.airborne.api.impl.HttpClient;
import com.solretra.airborne.api.impl.MediaServiceImpl;

public class ServiceFactory {

    public static MediaServiceApi create() {
        return new MediaServiceImpl(new HttpClient());
    }
}
