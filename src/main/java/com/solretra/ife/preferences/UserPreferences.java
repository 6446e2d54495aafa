/*
 * Stores two string settings in an app-private SharedPreferences file, opened through the
 * application context so the instance does not hold an activity. Each setter saves through apply,
 * which updates memory at once and writes to disk in the background, and each getter returns a
 * fixed default when nothing was saved.
 */
package com.solretra.ife.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("GogoUserPreferences", Context.MODE_PRIVATE);
    }

    /*
    * MAC Address
    */

    public void setMacAddress(String macAddress) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("macAddress", macAddress);
        editor.apply();
    }

    public String getMacAddress() {
        return preferences.getString("macAddress", "");
    }

    /*
    * Cache ID
    */

    public void setCacheId(String cacheId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cacheId", cacheId);
        editor.apply();
    }

    public String getCacheId() {
        return preferences.getString("cacheId", "");
    }
}
