/*
 * Static helpers for the scanner: typed reads and writes of SharedPreferences, the device's locale
 * country, a check for a connected network, US phone-number validation with libphonenumber, and a
 * case-insensitive substring blacklist. Preference files and keys are separate parameters, but the
 * shown callers pass the same name for both.
 */
package com.galnotor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class AppUtils {

    /**
     * Each call asks the Context again, and Android hands back the same cached SharedPreferences
     * object for a given file name, so repeated calls stay cheap.
     */
    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return preferences(context, file).getString(key, defaultValue);
    }

    public static void putString(Context context, String file, String key, String value) {
        // commit() writes synchronously, so the value is stored before this returns. A background
        // scan or a test that reads it right after will see it.
        preferences(context, file).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return preferences(context, file).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        preferences(context, file).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return preferences(context, file).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String file, String key, int value) {
        preferences(context, file).edit().putInt(key, value).commit();
    }

    public static String getDefaultCountry(Context context) {
        // Uppercases the locale's region code. For example, a locale with country "us" gives "US".
        return context.getResources().getConfiguration().locale.getCountry().toUpperCase();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network and counts as unavailable. MainTest
        // causes this by setting the active network to null.
        return network != null && network.isConnected();
    }

    public static boolean isValidUsNumber(String e164) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Numbers without a leading + are read as US numbers, so "(212) 555-0134" is valid.
            // "(123) 456-7890" is not valid, and any parse failure also gives false.
            return util.isValidNumberForRegion(util.parse(e164, "US"), "US");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBlacklisted(String[] entries, String url) {
        for (String entry : entries) {
            if (entry.length() > 0 && url.toLowerCase().contains(entry.toLowerCase())) return true;
        }
        return false;
    }
}
