/*
 * Writes error and info messages to the Android log, tagged with the given class's simple name.
 */
package com.cyrozo.app.util;

import android.util.Log;

public class Logger {

    public static void e(Class<?> source, String message) {
        Log.e(source.getSimpleName(), message);
    }

    public static void i(Class<?> source, String message) {
        Log.i(source.getSimpleName(), message);
    }
}
