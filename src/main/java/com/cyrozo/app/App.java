/*
 * Keeps the Application as a static singleton, then sets up the preferences, the shared toast and
 * the image loader, so that anything started later can use them.
 */
package com.cyrozo.app;

import android.app.Application;

import com.cyrozo.app.pref.Preferences;
import com.cyrozo.app.util.SharedToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Preferences.init(this);
        SharedToast.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
