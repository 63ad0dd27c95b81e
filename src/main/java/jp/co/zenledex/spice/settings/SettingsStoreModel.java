package jp.co.zenledex.spice.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method reads and writes the one private preference file named by PREFERENCE_KEY.
 */
public class SettingsStoreModel {

    /**
     * Package private string for preference key
     */
    static final String PREFERENCE_KEY = "spice_settings";
    
    /**
     * Set boolean for given key to store into shared preference
     */
    public static void setState(String key, boolean flag, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, flag);
        // commit() writes to disk synchronously and blocks the caller until the write ends; its
        // success result is ignored, so a failed write goes unreported.
        edit.commit();
    }
    
    /**
     * Enable state of given key
     */
    public static void enableState(String key, Context context) {
        setState(key, true, context);
    }
    
    /**
     * Disable state of given key
     */
    public static void disableState(String key, Context context) {
        setState(key, false, context);
    }
    
    /**
     * Set string for given key
     */
    public static void setString(String key, String value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }
    
    /**
     * Get string for given key
     */
    public static String getString(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // A missing key and a stored empty string both read as "", so callers cannot tell them
        // apart.
        return prefs.getString(key, "");
    }
    
    /**
     * Get state of given key
     * @return boolean value for given key from shared preference
     */
    public static boolean getState(String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // A key never set reads as false, the same as a disabled state.
        return prefs.getBoolean(key, false);
    }
}
