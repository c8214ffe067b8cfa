/*
 * Sends SDK log lines to the Android debug log under one tag through a single shared instance;
 * encryption details are logged only when GTConfig allows it.
 */
package com.taldera.sdk;

import android.util.Log;

import com.taldera.sdk.utils.GTConfig;

/**
 * Writes the SDK's events to the Android log.
 */
public class GTEventNotifier {
    private static final String TAG = "TaldeRa";
    private static final GTEventNotifier instance = new GTEventNotifier();

    public static GTEventNotifier getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void logEncryptionInfo(String message) {
        if (GTConfig.shouldLogEncryptionInfo()) {
            log(message);
        }
    }
}
