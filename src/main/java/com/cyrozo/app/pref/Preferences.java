/*
 * Wraps one private SharedPreferences file, "cyrozo", behind a static instance. init must run
 * before getInstance, which otherwise returns null. Each setter writes with apply, so later reads
 * see the value at once while the disk write happens in the background.
 */
package com.cyrozo.app.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. App.onCreate calls init before any screen starts.
 */
public class Preferences {

    private static final String KEY_USER_ACTIVATED = "user_activated";
    private static final String KEY_AVATAR_PATH = "avatar_path";
    private static final String KEY_SESSION = "session";
    private static final String KEY_DEVICE_ID = "device_id";

    private static Preferences instance;

    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences("cyrozo", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Preferences(context);
    }

    public static Preferences getInstance() {
        return instance;
    }

    public boolean isUserActivated() {
        // Gives false when nothing has been stored yet.
        return preferences.getBoolean(KEY_USER_ACTIVATED, false);
    }

    public void setIsUserActivated(boolean activated) {
        preferences.edit().putBoolean(KEY_USER_ACTIVATED, activated).apply();
    }

    public String getAvatarPath() {
        return preferences.getString(KEY_AVATAR_PATH, "");
    }

    public void setAvatarPath(String path) {
        preferences.edit().putString(KEY_AVATAR_PATH, path).apply();
    }

    /**
     * Empty until renewSession stores one, so addSign sends an empty session on a first run.
     */
    public String getSession() {
        return preferences.getString(KEY_SESSION, "");
    }

    public void setSession(String session) {
        preferences.edit().putString(KEY_SESSION, session).apply();
    }

    public String getDeviceId() {
        // Returns an empty string, not null, until an id is stored, and that empty string is what
        // getDeviceId in ApiUtils tests for.
        return preferences.getString(KEY_DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
}
