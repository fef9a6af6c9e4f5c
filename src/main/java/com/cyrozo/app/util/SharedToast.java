package com.cyrozo.app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for the whole app: a new text replaces the one still showing.
 */
public class SharedToast {

    private static Context context;
    private static Toast toast;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void show(String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }
}
