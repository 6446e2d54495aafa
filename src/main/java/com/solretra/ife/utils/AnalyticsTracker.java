package com.solretra.ife.utils;

import android.app.Activity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.bugsnag.android.Bugsnag;
import com.solretra.airborne.api.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage logging analytical values.
 */
public class AnalyticsTracker {

    /**
     * instance of the analytics tracker.
     */
    private static AnalyticsTracker instance;

    /**
     * Holds list of progress milestones that have been reported.
     */
    private EnumSet<ProgressMilestone> reportedMilestones = EnumSet.noneOf(ProgressMilestone.class);

    /**
     * Holds dtm entities that need to be reported on.
     */
    private final Map<String, Object> params = new HashMap<>();

    /**
     * Map from three-letter to two-letter airline codes. derivedProperty refills it on every
     * call; put on an existing key just overwrites it.
     */
    private final HashMap<String, String> airlineCodes = new HashMap<>();

    /**
     * Represents the progress milestones we will report on.
     */
    private enum ProgressMilestone {
        NoProgress,
        Progress20Percent,
        Progress40Percent,
        Progress60Percent,
        Progress80Percent,
        Progress95Percent
    }

    /**
     * Returns the singleton instance of the analytics tracker.
     *
     * @return the instance of the analytics tracker.
     */
    public static synchronized AnalyticsTracker getInstance() {
        // Created lazily; the synchronized method makes concurrent first calls share one instance.
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    /**
     * Pauses the lifecycle collection for DTM.
     */
    public void pauseLifecycle() {
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Starts DTM lifecycle tracking.
     *
     * @param activity activity that is currently tracked.
     */
    public void startLifecycle(Activity activity) {
        // Hands the SDK the application context rather than the activity.
        Config.setContext(activity.getApplicationContext());
        Config.setDebugLogging(false);


        HashMap<String, Object> additionalContextData = new HashMap<>();
        additionalContextData.put("omn.appName", "Inflight Media");
        // This value is fixed to "dev", so the config override below always runs.
        additionalContextData.put("omn.appEnv", "dev");
        additionalContextData.put("omn.sdkVersion", Config.getVersion());

        // In the development environment, override Config with the contents of the
        // bundled ADBMobileConfig.dev.json file.
        if ("dev".equals(additionalContextData.get("omn.appEnv"))) {
            try {
                InputStream configFile = activity.getAssets().open("ADBMobileConfig.dev.json");
                Config.overrideConfigStream(new BufferedInputStream(configFile));

            } catch (IOException e) {
                Bugsnag.notify(e);
                e.printStackTrace();
            }

        }

        // Runs after the override, so lifecycle collection uses the overridden config.
        Config.collectLifecycleData(activity, additionalContextData);
    }

    /**
     * Populates the session level properties for DTM.
     */
    public void populateSessionProperties(String json) {
        JSONObject appData = ServiceFactory.create().getMetadata(json);

        // Clearing first stops values from a previous title carrying over. If a getString throws
        // partway, params keeps only the keys put before it. For example, a missing "analyticsId"
        // leaves params empty, and a missing "rating" stops just before the "ggv.prop.titleMpaa"
        // entry.
        params.clear();

        try {
            // Setup DTM session level parameters
            Config.setUserIdentifier(appData.getString("analyticsId"));
            params.put("ggv.prop.appSection", "Mobile App");
            params.put("ggv.prop.appSectionLevel2", "Mobile App | GGV");
            params.put("ggv.prop.airlineCode", appData.getString("airlineCd"));
            params.put("ggv.prop.originAirportCode", appData.getString("originCd"));
            params.put("ggv.prop.accessTechnology", "");
            params.put("ggv.prop.regionCode", "");
            params.put("ggv.prop.pageNamePageDimension", "Mobile App | GGV | Video Player");
            params.put("ggv.prop.pageUrl", "media.example/app/#videoplayer");
            params.put("ggv.prop.pageSection", "Mobile Video Player");
            // derivedProperty never throws; it returns "NA" when its inputs are missing.
            params.put("ggv.prop.cityPair", derivedProperty("ggv.cityPair", appData));
            params.put("ggv.prop.flightInfo", derivedProperty("ggv.flightInfo", appData));
            params.put("ggv.prop.tvEpisodeName", "");
            params.put("ggv.prop.titleNameOnClick", appData.getString("title"));
            params.put("ggv.prop.pageName", "");
            params.put("ggv.prop.titleEpisodeName", appData.getString("title"));
            params.put("ggv.prop.titleNameOnViewed", appData.getString("title"));
            params.put("ggv.prop.titleMpaa", appData.getString("rating"));
            params.put("ggv.prop.titleReleaseYear", "");
            params.put("ggv.prop.titleLength", appData.getString("duration"));
            params.put("ggv.prop.titleGenres", "");
            params.put("ggv.prop.titlePrice", derivedProperty("ggv.prop.titlePrice", appData));

            params.put("ggv.dtmVersion", "mobile sdk");
            params.put("ggv.airlineCode", derivedProperty("ggv.airlineCode", appData));
            params.put("ggv.tailNumber", appData.getString("tailNum"));
            params.put("ggv.flightNumber", appData.getString("flightNum"));
            params.put("ggv.originAirportCode", appData.getString("originCd"));
            params.put("ggv.destinationAirportCode", appData.getString("destCd"));
            params.put("ggv.environmentFlag", "");
            params.put("ggv.macAddress", appData.getString("macAddress"));
            params.put("ggv.accessTechnology", "");
            params.put("ggv.regionCode", "");
            params.put("ggv.videoEnabled", "");
            params.put("ggv.titleName", appData.getString("title"));
            params.put("ggv.titleMpaa", appData.getString("rating"));
            params.put("ggv.titleReleaseYear", "");
            params.put("ggv.titleLength", appData.getString("duration"));
            params.put("ggv.titleGenres", "");
            params.put("ggv.selectedLanguage", appData.getString("locale"));
            params.put("ggv.pageUrl", "media.example/app/#videoplayer");
            params.put("ggv.productType", "IFE | GGV");
            params.put("ggv.ifeContentType", derivedProperty("ggv.ifeContentType", appData));
            params.put("ggv.cityPair", derivedProperty("ggv.cityPair", appData));
            params.put("ggv.flightInfo", derivedProperty("ggv.flightInfo", appData));
            params.put("ggv.price", derivedProperty("ggv.price", appData));
            params.put("&&currencyCode", appData.getString("currencyCode"));
            // The leading ";" leaves the category field of the products string empty, e.g. ";" +
            // "M1" gives ";M1".
            params.put("&&products", ";" + appData.getString("physicalMediaId"));


        } catch (JSONException e) {
            Bugsnag.notify(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets any video specific properties.
     */
    public void setProperty(String property, String value) {

        // Overwrites any session key of the same name. The value stays for later actions until
        // populateSessionProperties clears params.
        params.put(property, value);
    }

    /**
     * Publishes an AdobeMobile action.
     *
     * @param action the name of the action.
     */
    public void trackAction(String action) {

        // params is shared, so "&&events" and the timestamps stay set for later timed-start calls.
        params.put("&&events", action);
        Date currentDate = new Date();
        // Local wall-clock time with no zone suffix, formatted with the device default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        params.put("ggv.prop.userInteraction", formatter.format(currentDate));
        params.put("ggv.userActivity", formatter.format(currentDate));

        Analytics.trackAction(action, params);
    }

    /**
     * Publishes an AdobeMobile start time action.
     *
     * @param action the name of the action.
     */
    public void startTimedAction(String action) {
        params.put("&&events", action);
        Analytics.trackTimedActionStart(action, params);
    }

    /**
     * Publishes an AdobeMobile end time action.
     *
     * @param action the name of the action.
     */
    public void endTimedAction(String action) {
        params.put("&&events", action);
        // Sends null context data, so only the start call carries params.
        Analytics.trackTimedActionEnd(action, null);
    }

    /**
     * Compute properties derived from the media meta-data.
     *
     * @param property the property being computed.
     * @return the value of the derived property.
     */
    private String derivedProperty(String property, JSONObject appData) {
        try {

            airlineCodes.put("JAL", "JL");
            airlineCodes.put("ASA", "AS");
            airlineCodes.put("AMX", "AM");
            airlineCodes.put("UAL", "UA");
            airlineCodes.put("VIR", "VS");
            airlineCodes.put("JLJ", "XM");
            airlineCodes.put("DAL", "DL");
            airlineCodes.put("ACA", "AC");
            airlineCodes.put("VRD", "VX");
            airlineCodes.put("AAL", "AA");

            // Airline Code would be the 2 character airline code for the 3 character code found in the appdata.
            if (property.equalsIgnoreCase("ggv.airlineCode")) {
                try {

                    // A code not in the map returns null, not "NA".
                    return airlineCodes.get(appData.getString("airlineCd"));

                } catch (JSONException e) {
                    Bugsnag.notify(e);
                    e.printStackTrace();
                }
            }

            // IFE content type determines if the video is free or not, which is checking if the
            // product price is 0.
            if (property.equalsIgnoreCase("ggv.ifeContentType")) {
                try {
                    // "0" or "0.00" gives "free" and "4.99" gives "premium". A non-numeric price
                    // falls through to "NA".
                    Double productPrice = Double.parseDouble(appData.getString("productPrice"));
                    if (productPrice == 0.0) {
                        return "free";
                    } else {
                        return "premium";
                    }

                } catch (JSONException e) {
                    Bugsnag.notify(e);
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    Bugsnag.notify(e);
                }
            }

            if (property.equalsIgnoreCase("ggv.flightInfo")) {
                try {
                    // tailNum "T1", flightNum "100", originCd "AAA" and destCd "BBB" give
                    // "T1-100-AAA-BBB".
                    return appData.getString("tailNum") + '-' + appData.getString("flightNum") + '-' + appData.getString("originCd") + '-' + appData.getString("destCd");

                } catch (JSONException e) {
                    Bugsnag.notify(e);
                    e.printStackTrace();
                }
            }

            if (property.equalsIgnoreCase("ggv.cityPair")) {
                try {
                    // No separator: "AAA" and "BBB" give "AAABBB".
                    return appData.getString("originCd") + appData.getString("destCd");

                } catch (JSONException e) {
                    Bugsnag.notify(e);
                    e.printStackTrace();
                }
            }

            if (property.equalsIgnoreCase("ggv.price") || property.equalsIgnoreCase("ggv.prop.titlePrice")) {
                try {
                    // Price and currency are joined directly: "4.99" and "USD" give "4.99USD".
                    return appData.getString("productPrice") + appData.getString("currencyCode");

                } catch (JSONException e) {
                    Bugsnag.notify(e);
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Also catches runtime errors such as a null property, which would throw at
            // equalsIgnoreCase, so the result is "NA".
            Bugsnag.notify(e);
        }
        return "NA";
    }
}
