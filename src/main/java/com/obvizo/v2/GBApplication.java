/*
 * Saves the application context in a static field as the process starts, so static code such as
 * Settings can open assets.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps its context for the code that has none of its own.
 */
public class GBApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return sAppContext;
    }
}
