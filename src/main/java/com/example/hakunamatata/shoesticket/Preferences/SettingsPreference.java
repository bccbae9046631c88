package com.example.hakunamatata.shoesticket.Preferences;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class SettingsPreference {
    public static final String KEY_IPADDRESS = "IPAddress";

    /* The web API's base address (scheme, host and port); callers append the API path to it */
    public static String getIPAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_IPADDRESS, "");
    }
}
