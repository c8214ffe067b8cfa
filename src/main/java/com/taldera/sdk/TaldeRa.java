/*
 * Keeps the application Context for the whole SDK; until initialize runs, getContext returns null
 * and connecting would fail when its broadcasts read it.
 */
package com.taldera.sdk;

import android.content.Context;

/**
 * Entry point of the taldeRa SDK. The app hands in its Context before it uses any command.
 */
public class TaldeRa {
    private static Context context;

    private TaldeRa() {
        // hide constructor
    }

    public static void initialize(Context appContext) {
        // Storing the application Context keeps a passed Activity from being held for the life of
        // the process.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Super tokens are issued and checked by the maker alone, and none is held by this SDK.
     */
    public static boolean hasSuperToken() {
        return false;
    }
}
