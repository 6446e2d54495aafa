/*
 * Holds one media item's metadata as a JSON object and fills it in stages for playback and
 * accounting. An instance starts from app-supplied JSON or from a locale and logical media id, and
 * addClientInfo stamps client fields on it. load asks a media service for the config (logger URL,
 * purchase time, play duration) and for the item's metadata. loadAccountingData chains flight,
 * catalog and network requests and merges the answers. The apply and set methods write into the
 * shared json under lock, and toJsonString, toQueryString and the getters read it back, so callers
 * wait for a listener before reading fields the loads supply.
 */
package com.solretra.core.session;

import android.os.Build;
import android.text.TextUtils;

import com.solretra.airborne.api.MediaServiceApi;
import com.solretra.airborne.api.impl.HttpClient;
import com.solretra.airborne.api.impl.MediaServiceImpl;
import com.solretra.core.codes.LogCode;
import com.solretra.core.codes.SuccessCode;
import com.solretra.core.logging.impl.GogoLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model for media metadata.
 */
public final class MediaPlayerItem2 {

    /**
     * Every read and write of json goes through lock, because the load callbacks may update it
     * from another thread while the player reads it.
     */
    private JSONObject json;
    /**
     * Guards json only; the two volatile fields below are written from load callbacks without it.
     */
    private final Object lock = new Object();
    /**
     * Null until the config answer arrives; it is then set from aspMediaLoggerUrl or
     * mediaLoggerUrl, depending on the reported app version.
     */
    private volatile String mediaLoggerUrl;
    /**
     * Stays 0 until the config's playDuration has been parsed.
     */
    private volatile long playDurationMillis = 0L;

    /**
     * Constructor for pre-loaded media metadata.
     * @param encodedJson Media metadata json encoded in a URL-friendly format.
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public MediaPlayerItem2(final String encodedJson) throws JSONException, UnsupportedEncodingException {
        // The app hands the metadata over URL-encoded, so it is decoded before parsing. Invalid
        // JSON throws from here and no instance is created.
        final String json = URLDecoder.decode(encodedJson, "UTF-8");
        this.json = new JSONObject(json);
        // Keys in the app's JSON are kept, except clientId and divInfo, which addClientInfo
        // overwrites.
        addClientInfo();
    }

    /**
     * Constructor for initializing media metadata used for retrieval.
     * @param localeInfo Content-specific locale string.
     * @param logicalMediaId Media identifier.
     * @throws JSONException
     */
    public MediaPlayerItem2(final String localeInfo, final String logicalMediaId) throws JSONException {
        // These two keys are what load later reads through getLogicalMediaId and getLocaleInfo;
        // org.json drops a key put with null, so a null id makes those getters throw.
        json = new JSONObject();
        json.put("localeInfo", localeInfo);
        json.put("logicalMediaId", logicalMediaId);
        addClientInfo();
    }

    /**
     * Adds client-specific info to the media metadata json.
     */
    private void addClientInfo() {
        try {
            // Runs only from the constructors, but still takes the lock because it writes the
            // shared json.
            synchronized (lock) {
                // add user agent info
                json.put("clientId", "Android-" + Build.VERSION.RELEASE);
                // divInfo is the logger's user agent with a fixed client suffix appended.
                json.put("divInfo", GogoLogger.getUserAgent() + "-v1.7.1.000");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves a property from the media metadata json with requirements checking.
     * @param key The key of the property.
     * @return The value of the property.
     * @throws JSONException
     */
    private String getRequiredString(String key) throws JSONException {
        synchronized (lock) {
            // The has() check turns a missing key into an exception that names that key.
            if (!json.has(key)) throw new JSONException(String.format("Key [%s] not found!", key));
            // getString also returns numbers and other stored values as their text.
            return json.getString(key);
        }
    }

    /**
     * Converts the String media timeout (mm:ss) into milliseconds.
     * @param duration The timeout String value.
     * @return Timeout in milliseconds.
     */
    private static long parseDurationMillis(String duration) {
        try {
            // "mm:ss" reads only minutes and seconds, e.g. "02:30" gives 2 and 30, so (2 * 60 +
            // 30) * 1000 = 150000 ms.
            final Date d = new SimpleDateFormat("mm:ss", Locale.getDefault()).parse(duration);
            return (d.getMinutes() * 60 + d.getSeconds()) * 1000;
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not fit mm:ss yields the fallback instead of an error, so load always
            // stores some duration.
            return 20000; // Default to 20 seconds
        }
    }

    /**
     * Returns the media metadata json as a string.
     * @return String representation of this instance's media metadata json.
     */
    public final String toJsonString() {
        // The text is taken under the lock, so a later apply call cannot change a string already
        // returned.
        synchronized (lock) {
            // Returns "NA" instead of JSON text when there is no metadata.
            if (json != null) return json.toString();
            else return "NA";
        }
    }

    /**
     * Returns the media metadata json as a web-friendly query string.
     */
    public final String toQueryString() {
        synchronized (lock) {
            // Fields not yet filled give "" or, for productPrice, 0.0. mediaId and physicalMediaId
            // both come from physicalMediaId, and tailNo comes from tailNum. %f prints six
            // decimals, so a stored cost "4.99" becomes productPrice=4.990000.
            return String.format(Locale.getDefault(),
                    "mediaId=%s&productId=%s&productPrice=%f&currencyCode=%s" +
                            "&localeInfo=%s&physicalMediaId=%s&logicalMediaId=%s&cacheId=%s&macAddress=%s" +
                            "&tailNo=%s&client=%s&clientSDK=%s",
                    json.optString("physicalMediaId", ""), json.optString("productId", ""),
                    json.optDouble("productPrice", 0.0), json.optString("currencyCode", ""),
                    json.optString("localeInfo", ""), json.optString("physicalMediaId", ""),
                    json.optString("logicalMediaId", ""), json.optString("cacheId", ""), json.optString("macAddress", ""),
                    json.optString("tailNum", ""), "Android", "1.7.1.000");
        }
    }

    // any items retrieved through getRequiredString indicate a required key. a lack of key will result in an exception.
    public final String getLogicalMediaId() throws JSONException {return getRequiredString("logicalMediaId");}
    public final String getLocaleInfo() throws JSONException {return getRequiredString("localeInfo");}
    /**
     * Throws until applyMetadata has stored the first video's src.
     */
    public final String getMediaFileUrl() throws JSONException {return getRequiredString("mediaFileUrl");}
    public final String getMediaLoggerUrl() {return mediaLoggerUrl;}
    public final long getPlayDurationMillis() {return playDurationMillis;}

    /**
     * Adds media metadata to media metadata json.
     * @param mediaJson The json to be added.
     * @throws JSONException
     */
    public final void applyMetadata(JSONObject mediaJson) throws JSONException {
        // Read before the lock is taken. A missing or empty "videos" array throws here, before
        // json is changed, so a failed call leaves the metadata untouched.
        final JSONObject video = mediaJson.getJSONArray("videos").getJSONObject(0);
        // The whole merge happens under one lock, so a reader such as toQueryString sees either
        // none or all of these fields.
        synchronized (lock) {
            // add cacheId
            if (TextUtils.isEmpty(json.optString("cacheId", ""))) {
                // if no cacheId was provided by App, add "freeVideo" cacheId indicator
                json.put("cacheId", "freeVideo");
            }
            // add rating
            String rating = "";

            // An MPAA rating wins over an FCC rating. With neither present, rating is the empty
            // string.
            if (mediaJson.optJSONObject("mpaaRating") != null) {
                rating = mediaJson.getJSONObject("mpaaRating").optString("rating", "");
            } else if (mediaJson.optJSONObject("fccRating") != null) {
                rating = mediaJson.getJSONObject("fccRating").optString("rating", "");
            }
            // Always written, so a rating from an earlier merge is replaced, with "" when this
            // answer has none.
            json.put("rating", rating);

            // add other info
            json.put("synopsis", mediaJson.optString("synopsis", ""));
            json.put("title", mediaJson.optString("title", ""));
            // A missing or non-numeric duration is stored as 0.
            json.put("duration", mediaJson.optInt("duration", 0));
            // Taken from the first video's mediaId; toQueryString sends it as both mediaId and
            // physicalMediaId.
            json.put("physicalMediaId", video.optString("mediaId", ""));
            // From here on getMediaFileUrl no longer throws, though it returns "" when the video
            // has no src.
            json.put("mediaFileUrl", video.optString("src", "")); // add playback URL

            String currency = "";
            String productCode = "";
            String price = "";

            // optJSONObject gives null when productCode is absent or is not an object, which
            // leaves all three defaults.
            final JSONObject productMeta = mediaJson.optJSONObject("productCode");
            // Only the first price entry is used. Price stays a string, and all three fields
            // become "" when productCode or priceList is missing.
            if (productMeta != null) {
                final JSONArray priceList = productMeta.optJSONArray("priceList");
                if (priceList != null && priceList.length() > 0) {
                    currency = priceList.getJSONObject(0).optString("currency", "");
                    price = priceList.getJSONObject(0).optString("cost", "");
                }
                // Read even when priceList is missing or empty, so a product without prices still
                // gets its code.
                productCode = productMeta.optString("productCode", "");
            }
            json.put("currencyCode", currency);
            json.put("productId", productCode);
            // Kept as text; toQueryString parses it back with optDouble, and an empty price falls
            // back to 0.0 there.
            json.put("productPrice", price);
        }
    }

    /**
     * Adds flight info to media metadata json.
     * @param flightInfo Json containing flight info.
     */
    public final void applyFlightInfo(JSONObject flightInfo) {
        try {
            synchronized (lock) {
                // add accounting info
                json.put("airlineCd", flightInfo.getString("airlineCode"));
                // tailNum is what toQueryString sends as tailNo.
                json.put("tailNum", flightInfo.getString("tailNumber"));
                json.put("originCd", flightInfo.getString("departureAirportIata"));
                json.put("destCd", flightInfo.getString("arrivalAirportIata"));
                json.put("flightNum", flightInfo.getString("flightNo"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds catalog information to the media metadata json.
     * @param catalogInfo The json to add to media metadata.
     */
    public final void applyCatalogInfo(JSONObject catalogInfo) {
        try {
            synchronized (lock) {
                // add accounting info
                json.put("catalogName", catalogInfo.getString("catalogName"));
                json.put("catalogVersion", catalogInfo.getString("version"));
                // id format is <catalogName>.<version>
                json.put("catalogId", catalogInfo.getString("catalogName") + "." + catalogInfo.getString("version"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds user-specific information to the media metadata json.
     * @param userInfo Json containing user-specific information.
     */
    public final void applyUserInfo(JSONObject userInfo) {
        try {
            synchronized (lock) {
                // add accounting info
                json.put("macAddress", userInfo.getString("userMac"));
                json.put("acpuIp", userInfo.getString("ipAddress"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the media purchase time in the media metadata json.
     * @param dateString Media purchase time string.
     */
    public final void setPurchaseTime(String dateString) {
        // The text is stored as given; load writes a yyyy-MM-dd'T'HH:mm:ss.SSS string here.
        try {
            synchronized (lock) {
                // With null, org.json removes the key instead of storing a value, so a later
                // getRequiredString("purchaseTime") throws.
                if (dateString != null) json.put("purchaseTime", dateString);
                else json.put("purchaseTime", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks for load and loadAccountingData. onLoadFailed can fire more than once per load,
     * from the error listener, the config answer and the metadata request. A failure can also
     * follow onLoaded, because those answers arrive independently.
     */
    public interface LoadListener {
        void onLoaded();
        void onLoadFailed(LogCode logCode);
    }

    /**
     * Initiates asynchronous retrieval of media metadata and of the
     * configuration (media logger URL, purchase time, play duration)
     * obtained from MediaServiceImpl client.
     * @param listener Optional listener for load events.
     */
    public final void load(final LoadListener listener) {
        GogoLogger.getInstance().debug("GGVMoviePlayerItem", "Updating playerItem.");
        // Each call builds its own service and HTTP client, so two loads never share listeners.
        final MediaServiceImpl service = new MediaServiceImpl(new HttpClient());

        // Errors reported by the service go straight to the caller with the service's code; the
        // message text is dropped.
        service.setErrorListener(new MediaServiceApi.ErrorListener() {
            @Override
            public void onError(LogCode logCode, String s) {
                if (listener != null) listener.onLoadFailed(logCode);
            }
        });

        // onLoaded fires only from here, after applyMetadata has merged the answer without
        // throwing; the config answer never triggers it.
        service.setJsonListener(new MediaServiceApi.JsonListener() {
            @Override
            public void onJson(JSONObject json) {
                try {
                    applyMetadata(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onLoadFailed(LogCode.METADATA_RETRIEVAL);
                    return;
                }

                if (listener != null) listener.onLoaded();
            }
        });

        // The config answer comes through its own listener, separate from the metadata listener,
        // and never calls onLoaded.
        service.fetchConfig(new MediaServiceImpl.JsonResponseListener() {
            public void onJson(JSONObject json) {
                try {
                    // optString gives "" when appversion is absent. Splitting that gives [""],
                    // parseInt throws, and the catch below reports FLIGHT_STATUS_CHECK.
                    final String appVersion = json.optString("appversion");
                    // Only the part before the first dot counts, e.g. "2.3.1" gives 2 and takes
                    // the aspMediaLoggerUrl branch. Versions below 2 use mediaLoggerUrl and get no
                    // purchase time.
                    final String majorVersion = appVersion.split("\\.")[0];
                    if (Integer.parseInt(majorVersion) >= 2) {
                        // SDKs version 2 and up, set purchase time
                        mediaLoggerUrl = json.getString("aspMediaLoggerUrl");
                        // A separate HTTP client asks the network for its clock, and its answer
                        // decides the purchase time.
                        final HttpClient httpClient = new HttpClient();
                        try {
                            httpClient.executeRequest(new URL(
                                    "http://portal.example/asp/api/network/systemTime/"),
                                    new HttpClient.ResponseCallback() {
                                        @Override
                                        public void onResponse(Boolean success, Integer code, String msg) {
                                            // The response body is read as epoch milliseconds. A
                                            // non-numeric body leaves purchaseTime unchanged, and
                                            // the log line below then throws if it was never set.
                                            if (success) {
                                                try {
                                                    // The network time is formatted in the device's
                                                    // default time zone; the failure branch below uses
                                                    // UTC instead.
                                                    final SimpleDateFormat formatter = new SimpleDateFormat(
                                                            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                                                    setPurchaseTime(formatter.format(
                                                            new Date(Long.parseLong(msg))));
                                                } catch (final NumberFormatException e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // The log line reads purchaseTime back through
                                                    // getRequiredString to report the value just stored.
                                                    GogoLogger.getInstance().sendAspLog(
                                                            "INFO",
                                                            SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
                                                            0,
                                                            "NA",
                                                            "Purchase time success from network. Set " +
                                                                    "time from it to: " + getRequiredString("purchaseTime"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                try {
                                                    final SimpleDateFormat formatter = new SimpleDateFormat(
                                                            "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
                                                    // On a failed request the device clock is used
                                                    // instead, formatted in UTC.
                                                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                    setPurchaseTime(formatter.format(
                                                            new Date()));
                                                } catch (final NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    GogoLogger.getInstance().sendAspLog(
                                                            "INFO",
                                                            SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
                                                            0,
                                                            "NA",
                                                            "Purchase time failed from network. Set " +
                                                                    "time from device to: " + getRequiredString("purchaseTime"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                            );
                        } catch (final MalformedURLException e) {
                            e.printStackTrace();
                            GogoLogger.getInstance().sendAspLog(
                                    "INFO",
                                    SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
                                    0,
                                    "NA",
                                    "Purchase time retrieval encountered an exception: " + e.toString());
                        } catch (final Exception e) {
                            // Any other failure while starting the time request is logged without
                            // a stack trace, and handling continues to playDuration below.
                            GogoLogger.getInstance().sendAspLog(
                                    "INFO",
                                    SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
                                    0,
                                    "NA",
                                    "Purchase time retrieval encountered an exception: " + e.toString());
                        }
                    } else {
                        // SDKs version 1, do not set purchase time
                        mediaLoggerUrl = json.getString("mediaLoggerUrl");
                        GogoLogger.getInstance().sendAspLog(
                                "INFO",
                                SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
                                0,
                                "NA",
                                "Purchase time not set from SDK for appVersion: " + appVersion);

                    }
                    // Reached for both version branches. A missing playDuration reports
                    // FLIGHT_STATUS_CHECK, even though mediaLoggerUrl may already be set; so does
                    // an appversion that does not start with a number.
                    playDurationMillis = parseDurationMillis(json.getString("playDuration"));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    // Every config failure is reported as FLIGHT_STATUS_CHECK, whatever its cause,
                    // while the metadata listener may still call onLoaded.
                    if (listener != null) listener.onLoadFailed(LogCode.FLIGHT_STATUS_CHECK);
                }
            }
        });

        try {
            // Both ids are required. If either is missing, the config request above has still been
            // sent.
            service.fetchMediaMetadata(getLogicalMediaId(), getLocaleInfo());
        } catch (JSONException e) {
            // A missing logicalMediaId or localeInfo is reported as FLIGHT_STATUS_CHECK, and no
            // metadata request is made.
            if (listener != null) listener.onLoadFailed(LogCode.FLIGHT_STATUS_CHECK);
            e.printStackTrace();
        }
    }

    /**
     * Initiates request for external accounting grade log data.
     * @param listener Optional listener for load events.
     */
    public final void loadAccountingData(final LoadListener listener) {
        // A new service per call; its one error listener covers all three chained requests.
        final MediaServiceImpl service = new MediaServiceImpl(new HttpClient());
        service.setErrorListener(new MediaServiceApi.ErrorListener() {
            public void onError(LogCode errorCode, String errorMessage) {
                GogoLogger.getInstance().debug("GGVMoviePlayerItem", "Failed to obtain metadata needed for accounting grade logging");
                if (listener != null) listener.onLoadFailed(errorCode);
            }
        });

        // The requests run one after another: the catalog is asked for only after the flight
        // answer, and network info only after the catalog answer. All three answers are merged
        // together at the end.
        service.fetchFlightInfo(new MediaServiceImpl.JsonResponseListener() {
            public void onJson(final JSONObject flightInfo) {
                try {
                    // The catalog request needs localeInfo; when that key is missing, the
                    // exception is only printed and the listener hears nothing.
                    service.fetchCatalogInfo(getLocaleInfo(), new MediaServiceImpl.JsonResponseListener() {
                        public void onJson(final JSONObject catalogInfo) {
                            service.fetchNetworkInfo(new MediaServiceImpl.JsonResponseListener() {
                                public void onJson(final JSONObject userInfo) {
                                    // Each apply method swallows its own JSON errors, so a failure
                                    // in one does not stop the other two.
                                    applyFlightInfo(flightInfo);
                                    applyCatalogInfo(catalogInfo);
                                    applyUserInfo(userInfo);
                                    // Reached after all three merges, including when one of them
                                    // stopped at a missing key.
                                    if (listener != null) listener.onLoaded();
                                }
                            });
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
