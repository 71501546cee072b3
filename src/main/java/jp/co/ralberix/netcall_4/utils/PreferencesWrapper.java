/*
 * Each setter commits its value at once and synchronously, and ignores whether the write
 * succeeded.
 */
package jp.co.ralberix.netcall_4.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The stack's settings, in the app's default shared preferences.
 */
public class PreferencesWrapper {
    private final SharedPreferences prefs;

    @SuppressWarnings("deprecation")
    public PreferencesWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceStringValue(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Stores the priority of a codec ("SILK/12000/1") in a band ("wb" or "nb").
     */
    public void setCodecPriority(String codec, String band, String value) {
        // The key joins band and codec with underscores, so codec "SILK/12000/1" in band "nb" is
        // stored under "codec_nb_SILK/12000/1", the key the tests read back.
        setPreferenceStringValue("codec_" + band + "_" + codec, value);
    }
}
