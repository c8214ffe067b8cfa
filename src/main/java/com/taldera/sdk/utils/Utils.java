/*
 * Small helpers: hex formatting, splitting data into fixed-size chunks, and registering broadcast
 * receivers that are not exported to other apps.
 */
package com.taldera.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.Arrays;
import java.util.Locale;

public class Utils {

    private Utils() {
        // hide constructor
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte; -1 becomes FF.
            hex.append(String.format(Locale.US, "%02X", b));
        }
        return hex.toString();
    }

    public static byte[][] splitDataIntoChunks(byte[] data, int chunkSize) {
        // Ceiling division: 10 bytes in chunks of 4 give 3 chunks of 4, 4 and 2 bytes, and empty
        // data gives no chunks.
        byte[][] chunks = new byte[(data.length + chunkSize - 1) / chunkSize][];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = Arrays.copyOfRange(data, i * chunkSize, Math.min(data.length, (i + 1) * chunkSize));
        }
        return chunks;
    }

    public static void registerForLocalBroadcast(Context context, BroadcastReceiver receiver, String action) {
        context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }

    public static void unregisterForLocalBroadcast(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // the receiver was not registered
        }
    }
}
