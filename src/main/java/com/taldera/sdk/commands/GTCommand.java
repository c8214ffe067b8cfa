/*
 * Describes one radio command and tracks a single attempt at it. The command center arms its
 * timeout through timeoutHandler and timeoutRunnable and matches answers against positiveResponse
 * and negativeResponse. responseReceived makes sure each attempt is reported only once. Subclasses
 * can replace getBody and deliverResponse.
 */
package com.taldera.sdk.commands;

import android.os.Handler;

import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.utils.GTConfig;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A command for the radio: its code, the response codes that answer it, its body and packets.
 */
public class GTCommand {
    private static final int MAX_RETRIES = 3;
    public byte[] rawData;
    public byte[] messageData;
    public String commandCode;
    public String positiveResponse;
    public String negativeResponse;
    public String log;
    public String name;
    public List<byte[]> packets;
    public GTCommandResponseListener responseListener;
    public GTErrorListener errorListener;
    public int queuePriority;
    public long commandTimeoutAmount = GTConfig.normalCommandTimeoutMilliseconds();
    public boolean isPausable;
    /**
     * True once the command was answered or given up: a late answer or timeout is then dropped.
     */
    public volatile boolean responseReceived;
    Handler timeoutHandler;
    Runnable timeoutRunnable;
    private int retryCount;

    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // rawData comes first, then messageData; a null part is skipped, so with both null the
        // body is empty.
        for (byte[] part : new byte[][]{rawData, messageData}) {
            if (part != null) {
                body.write(part, 0, part.length);
            }
        }
        return body.toByteArray();
    }

    public void invalidateTimeout() {
        // The handler is set only when the command is sent, so before that there is nothing to
        // cancel.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    public boolean shouldRetry() {
        // retryCount starts at 0, so this is true for counts 0, 1 and 2: three more attempts at
        // most.
        return retryCount < MAX_RETRIES;
    }

    public void prepareForNextAttempt() {
        retryCount++;
        invalidateTimeout();
        // Clearing the flag lets the next attempt's answer or timeout be reported.
        responseReceived = false;
    }

    void deliverResponse(GTResponse response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }

    public interface GTCommandResponseListener {
        void onResponse(GTResponse response);
    }
}
