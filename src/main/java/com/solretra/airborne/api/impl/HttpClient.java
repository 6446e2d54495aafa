/*
 * Runs one HTTP request per call on an AsyncTask and hands the outcome to a callback on the main
 * thread. executeRequest passes the body, method and content type in as task parameters. The
 * background step opens the connection, writes any body and reads a 2xx response as text;
 * otherwise it builds a small JSON error text, which onPostExecute forwards along with the status
 * code.
 */
package com.solretra.airborne.api.impl;

import com.solretra.core.logging.impl.GogoLogger;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class HttpClient {

    public interface ResponseCallback {

        /**
         * success is true only for codes 200 to 299; statusCode is null when the request failed
         * before a response code was read.
         */
        void onResponse(Boolean success, Integer statusCode, String responseString);
    }

    public static void executeRequest(URL url, String postData, String postMethod, String contentType, ResponseCallback listener) {
        HttpRequestTask requestTask = new HttpRequestTask(url, listener);
        // The argument order must match doInBackground, which reads postData, method and content
        // type as params 0, 1 and 2.
        requestTask.execute(postData, postMethod, contentType);
    }


    public static void executeRequest(URL url, ResponseCallback listener) {
        // Three nulls make a GET with no body and no content type.
        HttpClient.executeRequest(url, null, null, null, listener);
    }

    private static final class HttpRequestTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background step finishes.
         */
        private Integer responseCode;

        private String responseString;

        private final URL url;

        private final ResponseCallback callback;

        public HttpRequestTask(URL url, ResponseCallback callback) {
            this.url = url;
            this.callback = callback;

        }

        @Override
        protected Boolean doInBackground(String... params) {

            HttpURLConnection connection = null;

            try {
                String postData = params[0];
                String postMethod = params[1];
                String contentType = params[2];

                try {
                    GogoLogger.getInstance().verbose("GVHttpClient", "Opening http connection to  " + url.toString());

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    // A null method falls back to GET.
                    connection.setRequestMethod(postMethod != null ? postMethod : "GET");
                    // A content type alone also turns on output, even when there is no body.
                    if (contentType != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        GogoLogger.getInstance().verbose("GVHttpClient", "Setting content type to " + contentType);
                    }

                    if (postData != null) {
                        GogoLogger.getInstance().verbose("GVHttpClient", "Writing post data: " + postData);
                        connection.setDoOutput(true);
                        // The body has to be written before the response is asked for, because
                        // HttpURLConnection sends the request when the response is first read.
                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        os.close();
                    }

                    connection.connect();

                    responseCode = connection.getResponseCode();
                    // Only 2xx counts as success. A 404, for example, skips reading the body and
                    // sets responseString to {"ErrorResponse": "Server return code - 404",
                    // "ErrorCode":404}.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
                        GogoLogger.getInstance().verbose("GVHttpClient", "Got success response for URL " + url.toString());

                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine strips line breaks, so a body with the lines "a" and "b" comes
                        // back as "ab".
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        responseString = sb.toString();
                        return true;

                    } else {
                        GogoLogger.getInstance().verbose("GVHttpClient", "Error from server: " + responseCode);
                        responseString = String.format(Locale.US, "{\"ErrorResponse\": \"Server return code - %d\", \"ErrorCode\":%d}", responseCode, responseCode);
                        return false;
                    }
                } finally {
                    // Runs on every path, after any body has already been read into
                    // responseString.
                    if (connection != null) connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure ends here, including a read timeout after 10 s or a connect timeout
                // after 15 s. The text carries only the exception message and has no ErrorCode.
                responseString = String.format("{\"ErrorResponse\":\"%s\"}", e.getLocalizedMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null callback makes the request fire-and-forget.
            if (callback != null) {
                callback.onResponse(success, responseCode, responseString);
            }
        }
    }
}
