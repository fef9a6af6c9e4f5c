package com.cyrozo.app.util;

import android.content.Context;

public class Utils {

    /**
     * No analytics package is linked, so screens and events go to the log.
     */
    public static void trackScreen(Context context, String screen) {
        Logger.i(Utils.class, "Screen: " + screen);
    }

    public static void trackEvent(Context context, String event) {
        Logger.i(Utils.class, "Event: " + event);
    }

    /**
     * The main countries are the ones whose phone numbers PhoneEditHelper knows.
     */
    public static boolean isMainCountry(String countryCode) {
        return PhoneEditHelper.COUNTRIES.containsKey(countryCode);
    }

    public static String replaceNull(String text) {
        return text == null ? "" : text;
    }
}
