/*
 * Declares the contract for the in-flight service checks. Callers register listeners, then start a
 * flight-status or video-service check and hear results or failures through those listeners.
 * getMetadata returns its result directly instead.
 */
package com.solretra.airborne.api;

import com.solretra.core.codes.LogCode;

import org.json.JSONObject;

public interface MediaServiceApi {

    void checkFlightStatus();

    void checkVideoService();

    JSONObject getMetadata(String encodedData);


    interface JsonListener {
        void onJson(JSONObject json);
    }

    interface ErrorListener {
        void onError(LogCode code, String description);
    }

    interface FlightStatusListener {
        void onFlightStatus(boolean isInFlight);
    }

    interface StatusListener {
        void onStatus(boolean isUp);
    }

    void setFlightStatusListener(FlightStatusListener listener);

    void setErrorListener(ErrorListener listener);

    void setStatusListener(StatusListener listener);
}
