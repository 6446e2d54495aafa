/*
 * Implements the service checks as plain HTTP GETs to fixed on-board endpoints, each answered
 * asynchronously through HttpClient and routed to a listener. The flight check reports in-flight
 * when the status tray's Response object has flightInfo. The video check fetches the locale list,
 * takes its first entry, then asks that locale's status.json for a status flag. Failures at any
 * step go to notifyError with a LogCode and a text, usually prefixed by the status code, and are
 * dropped when no error listener is set. The fetch helpers share fetchJson, which hands the parsed
 * object to a listener passed with each call.
 */
package com.solretra.airborne.api.impl;

import com.solretra.airborne.api.MediaServiceApi;
import com.solretra.core.codes.LogCode;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaServiceImpl implements MediaServiceApi {

    private final HttpClient httpClient;

    /**
     * Each listener field is read when a response arrives, not when the request starts, so a
     * listener set or cleared in between is the one that counts.
     */
    private FlightStatusListener flightStatusListener;
    private JsonListener jsonListener;
    private StatusListener statusListener;
    private ErrorListener errorListener;

    public MediaServiceImpl(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public void checkFlightStatus() {
        try {
            HttpClient.executeRequest(new URL("http://airborne.skyservice.example/abp/ws/absServices/statusTray"), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Boolean success, Integer statusCode, String response) {
                    JSONObject json;
                    try {
                        // Parsing comes first, so a body that is not a JSON object lands in the
                        // catch with its status code, e.g. "[200]| Bad response from status
                        // tray.".
                        json = new JSONObject(response);
                        if (success) {
                            JSONObject statusResponse = json.getJSONObject("Response");
                            if (flightStatusListener != null) {
                                // In flight means only that Response has a flightInfo key; its
                                // value is not read.
                                flightStatusListener.onFlightStatus(statusResponse.has("flightInfo"));
                            }
                        } else {
                            // Failure bodies come from HttpClient, so a 503 reports "Server return
                            // code - 503", and a request that threw reports the exception message.
                            notifyError(LogCode.FLIGHT_STATUS_CHECK, json.getString("ErrorResponse"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyError(LogCode.FLIGHT_STATUS_CHECK, String.format("[%s]| %s", statusCode, "Bad response from status tray."));
                    }
                }
            });
        } catch (MalformedURLException e) {
            notifyError(LogCode.FLIGHT_STATUS_CHECK, "Failed to make call to the server.");
        }
    }


    @Override
    public JSONObject getMetadata(String encodedData) {
        // Null or empty input returns null without telling the error listener, unlike decoding or
        // parse failures.
        if (encodedData == null || encodedData.isEmpty()) {
            return null;
        }

        try {
            // Decoding turns %XX escapes and + signs back into text, so %7B%22a%22%3A1%7D becomes
            // {"a":1} before parsing.
            String decodedData = URLDecoder.decode(encodedData, "UTF-8");
            return new JSONObject(decodedData);

        } catch (UnsupportedEncodingException e) {
            notifyError(LogCode.METADATA_RETRIEVAL, "Unsupported encoding exception");
        } catch (JSONException e) {
            notifyError(LogCode.METADATA_RETRIEVAL, "JSON format exception");
        }

        return null;
    }

    public void fetchMediaMetadata(String mediaId, String locale){
        // Rejected before any request is made, and the error listener is told.
        if (mediaId == null || mediaId.isEmpty() || locale == null || locale.isEmpty()){
            notifyError(LogCode.METADATA_RETRIEVAL, "Invalid mediaId or locale.");
            return;
        }

        try {
            // The locale comes before the media id in the path, so locale en and id 42 request
            // .../media/en/42.
            HttpClient.executeRequest(new URL(String.format("http://airbornemedia.skyservice.example/asp/api/media/%s/%s", locale, mediaId)), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Boolean success, Integer statusCode, String response) {
                    JSONObject json;
                    try {
                        // HttpClient's failure bodies are JSON objects too, so a 500 parses and
                        // reaches the else branch as "[500]| Failed to retrieve ASP metadata.".
                        json = new JSONObject(response);
                        if (success) {
                            if (jsonListener != null) {
                                // setJsonListener is not declared in MediaServiceApi, so this
                                // result reaches only callers holding this class directly.
                                jsonListener.onJson(json);
                            }
                        } else {
                            notifyError(LogCode.METADATA_RETRIEVAL, String.format("[%s]| %s", statusCode, "Failed to retrieve ASP metadata."));
                        }
                    } catch (Exception e) {
                        notifyError(LogCode.METADATA_RETRIEVAL, String.format("[%s]| %s", statusCode, "Bad ASP metadata."));
                    }
                }
            });
        } catch (MalformedURLException e) {
            notifyError(LogCode.METADATA_RETRIEVAL, "Failed to make call to the server. The media id or locale may be invalid or missing.");
        }
    }


    @Override
    public void checkVideoService() {
        try {
            // The check makes two requests in sequence: this one finds a locale, and
            // fetchVideoStatus uses it for the status request.
            HttpClient.executeRequest(new URL("http://airbornemedia.skyservice.example/asp/api/media/localelist"), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Boolean success, Integer statusCode, String response) {
                    JSONArray json;
                    try {
                        // HttpClient's failure bodies are objects, not arrays, so a failed request
                        // throws here and the catch reports it as a bad response.
                        json = new JSONArray(response);
                        if (success) {
                            if (json.length() > 0) {
                                // Only the first locale is used; an entry that is not a string
                                // fails the cast and lands in the catch.
                                String locale = (String) json.get(0);
                                fetchVideoStatus(locale);
                            } else {
                                notifyError(LogCode.VIDEO_SERVICE_CHECK, String.format("[%s]| %s", statusCode, "No locales available"));
                            }
                        } else {
                            notifyError(LogCode.VIDEO_SERVICE_CHECK, String.format("[%s]| %s", statusCode, "Failed to obtain video service status."));
                        }
                    } catch (Exception e) {
                        notifyError(LogCode.VIDEO_SERVICE_CHECK, String.format("[%s]| %s", statusCode, "Bad response from video service check."));
                    }
                }
            });
        } catch (MalformedURLException e) {
            notifyError(LogCode.VIDEO_SERVICE_CHECK, "Failed to make call to the server. The locale may be invalid");
        }
    }

    /**
     * The config, network, flight and catalog fetches all report their errors under
     * VIDEO_SERVICE_CHECK.
     */
    public void fetchConfig(JsonResponseListener listener){
        fetchJson("http://airbornemedia.skyservice.example/asp/api/config", listener, LogCode.VIDEO_SERVICE_CHECK);
    }

    public void fetchNetworkInfo(JsonResponseListener listener){
        fetchJson("http://airbornemedia.skyservice.example/asp/api/network/info", listener, LogCode.VIDEO_SERVICE_CHECK);
    }

    public void fetchFlightInfo(JsonResponseListener listener){
        fetchJson("http://airbornemedia.skyservice.example/asp/api/flight/info", listener, LogCode.VIDEO_SERVICE_CHECK);
    }

    public void fetchCatalogInfo(String locale, JsonResponseListener listener){
        // A null locale becomes the text "null" in the path.
        fetchJson(String.format("http://airbornemedia.skyservice.example/asp/api/media/%s/catalogInfo", locale), listener, LogCode.VIDEO_SERVICE_CHECK);
    }

    @Override
    public void setFlightStatusListener(FlightStatusListener listener) {
        flightStatusListener = listener;
    }

    public void setJsonListener(JsonListener listener){
        jsonListener = listener;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    ///// Helpers

    private void fetchVideoStatus(String locale){
        try {
            // For locale en the request goes to .../media/en/status.json.
            HttpClient.executeRequest(new URL(String.format("http://airbornemedia.skyservice.example/asp/api/media/%s/status.json", locale)), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Boolean success, Integer statusCode, String response) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if (success) {
                            // A success body with a status field reports that value; getBoolean
                            // also accepts the text "true" or "false".
                            if (json.has("status")) {
                                if (statusListener != null) {
                                    statusListener.onStatus(json.getBoolean("status"));
                                }
                            } else {
                                // Check if we have 404 error
                                if (json.getInt("ErrorCode") == 404){
                                    // Reports the service as down rather than as an error. Any
                                    // other ErrorCode goes to the error listener with its
                                    // ErrorResponse text, and a body with neither field throws
                                    // into the catch.
                                    if (statusListener != null) {
                                        statusListener.onStatus(false);
                                    }
                                }else {
                                    notifyError(LogCode.VIDEO_SERVICE_CHECK, json.getString("ErrorResponse"));
                                }

                            }
                        } else {
                            notifyError(LogCode.VIDEO_SERVICE_CHECK, String.format("[%s]| %s", statusCode, "Invalid response from video service check."));
                        }
                    } catch (Exception e) {
                        notifyError(LogCode.VIDEO_SERVICE_CHECK, String.format("[%s]| %s", statusCode, "Bad response from video service check."));
                    }
                }
            });
        } catch (MalformedURLException e) {
            notifyError(LogCode.VIDEO_SERVICE_CHECK, "Failed to make call to the server. The locale may be invalid");
        }
    }

    /**
     * Every error path ends here; with no error listener set, the error is dropped.
     */
    private void notifyError(LogCode code, String description){
        if (errorListener != null){
            errorListener.onError(code, description);
        }
    }

    private void fetchJson(String url, final JsonResponseListener listener, final LogCode code){
        try {
            HttpClient.executeRequest(new URL(url), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Boolean success, Integer statusCode, String response) {
                    // Unlike the other callbacks, the body is parsed only on success, so every
                    // failure reads "[code]| Server error.", e.g. "[null]| Server error." when no
                    // response code was read.
                    if(success){
                        try {
                            JSONObject json = new JSONObject(response);
                            if (listener != null) {
                                listener.onJson(json);
                            }
                        } catch (JSONException e) {
                            notifyError(code, String.format("[%s]| %s", statusCode, "Unable to parse response."));
                        }
                    }else{
                        notifyError(code, String.format("[%s]| %s", statusCode, "Server error."));
                    }
                }
            });
        } catch (MalformedURLException e) {
            notifyError(code, "Bad url.");
        }
    }

    /**
     * A listener passed with each fetch call, separate from the jsonListener field, so concurrent
     * fetches each reach their own caller.
     */
    public interface JsonResponseListener {
        void onJson(JSONObject json);
    }
}
