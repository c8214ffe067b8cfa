/*
 * Runs a firmware update as a state machine in which setState checks each transition with
 * isTransitionAllowed and notifyStateChanged then does the work for the new state, so every step
 * is started by a state change. Starting enters INITIALIZING, where a background thread splits the
 * image into write commands and then sends an init command. A positive init reply moves to
 * WRITING, which sends one chunk per positive reply, then to FINALIZING and WAITING_FOR_REBOOT.
 * Local broadcasts for connection loss and reconnection, plus a reboot timer, drive further
 * changes. Failures pass through ABORT to UPDATE_FAILED and back to INACTIVE, which removes the
 * receivers and the timer.
 */
package com.taldera.sdk.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.taldera.sdk.GTEventNotifier;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.commands.GTCommand;
import com.taldera.sdk.commands.GTCommandCenter;
import com.taldera.sdk.commands.GTError;
import com.taldera.sdk.exceptions.GTFirmwareFileDataException;
import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.utils.GTConfig;
import com.taldera.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class GTFirmwareUpdater {
    /**
     * Registered on entering INITIALIZING. A lost connection while initializing, writing or
     * finalizing aborts the update; in other states it is only logged.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GTEventNotifier.getInstance().log(String.format("DETECTED DISCONNECT WHILE IN STATE: %s", state));
            switch (state) {
                case INITIALIZING:
                case WRITING:
                    setState(FirmwareUpdateState.ABORT);
                    return;
                case FINALIZING:
                    setState(FirmwareUpdateState.ABORT);
                    return;
            }
        }
    };
    /**
     * Registered on entering WAITING_FOR_REBOOT. On reconnection it reads the device's firmware
     * version and compares it with the version being installed to decide success or failure; in
     * any other state the event is ignored.
     */
    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GTEventNotifier.getInstance().log(String.format("RECONNECT DETECTED WHILE IN STATE: %s", state));
            switch (state) {
                case WAITING_FOR_REBOOT:
                case WAITING_FOR_REBOOT_TIMEOUT: {
                    GTCommandCenter.getInstance().sendGetSystemInfo(new GTCommandCenter.GTSystemInfoResponseListener() {
                        @Override
                        public void onResponse(SystemInfoResponseData systemInfoResponseData) {
                            if (systemInfoResponseData.getFirmwareVersion().equals(firmwareVersion)) {
                                setState(FirmwareUpdateState.UPDATE_SUCCEEDED);
                            } else {
                                setState(FirmwareUpdateState.UPDATE_FAILED);
                            }
                        }
                    }, new GTErrorListener() {
                        @Override
                        public void onError(GTError error) {
                            // A failed system info request is only logged, and the state is left
                            // unchanged.
                            Log.w(getClass().getSimpleName(), error.toString());
                        }
                    });
                }
                break;
            }
        }
    };
    /**
     * Posted when WAITING_FOR_REBOOT is entered and removed on INACTIVE. Firing only changes the
     * waiting state, and the reconnect receiver still settles the result in the timeout state.
     */
    private final Runnable rebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            setState(FirmwareUpdateState.WAITING_FOR_REBOOT_TIMEOUT);
        }
    };
    private GTFirmwareVersion firmwareVersion;
    private byte[] firmwareData;
    private GTFirmwareUpdaterListener listener;
    private Context context;
    private FirmwareUpdateState state;
    private GTCommandCenter commandCenter;
    private Handler handler;
    /**
     * Kept, with the write and finalize commands, so ABORT can cancel whichever command is
     * outstanding.
     */
    private GTCommand initCommand;
    private GTCommand writeCommand;
    private GTCommand finalizeCommand;
    /**
     * Write commands still to send, head first. It is replaced by a new list on each
     * initialization and set to null by ABORT, which the init thread uses as its signal to stop.
     */
    private ArrayList<GTCommand> commandQueue;
    /**
     * Total number of chunks, from which each write's index and progress are derived.
     */
    private int chunkCount;

    /**
     * Data that is null or over 500000 bytes is rejected here. An empty array passes, but
     * startFirmwareUpdate will not start with it. The Handler binds to the looper of the calling
     * thread, so the reboot timer runs there.
     */
    public GTFirmwareUpdater(FirmwareSource firmwareSource,
                             GTFirmwareUpdaterListener listener) throws GTFirmwareFileDataException {
        this.firmwareVersion = firmwareSource.getFirmwareVersion();
        this.firmwareData = firmwareSource.getFirmwareData();
        this.listener = listener;
        this.context = TaldeRa.getContext();
        this.state = FirmwareUpdateState.INACTIVE;
        this.commandCenter = GTCommandCenter.getInstance();
        this.handler = new Handler();
        if (firmwareData == null || firmwareData.length > 500000) {
            throw new GTFirmwareFileDataException("Invalid firmware file");
        }
    }
    
    public void setFirmwareUpdaterListener(GTFirmwareUpdaterListener listener) {
        this.listener = listener;
    }

    public void startFirmwareUpdate() {
        // Starts only from INACTIVE with a version and non-empty data; otherwise nothing happens,
        // so a second call during an update is ignored.
        if (firmwareVersion != null && firmwareData != null && firmwareData.length > 0 && state == FirmwareUpdateState.INACTIVE) {
            setState(FirmwareUpdateState.INITIALIZING);
        }
    }

    public void stopFirmwareUpdate() {
        // isTransitionAllowed refuses ABORT from INACTIVE, ABORT, UPDATE_FAILED and
        // UPDATE_SUCCEEDED, so stopping an idle updater does nothing.
        setState(FirmwareUpdateState.ABORT);
    }

    public FirmwareUpdateState getFirmwareUpdateState() {
        return state;
    }

    /**
     * Synchronized and reentrant: the work in notifyStateChanged may call setState again, so ABORT
     * runs UPDATE_FAILED and then INACTIVE nested inside this call, and the listener sees the
     * three states in that order.
     */
    private synchronized void setState(FirmwareUpdateState state) {
        if (isTransitionAllowed(state)) {
            this.state = state;
            notifyStateChanged();
        }
    }

    /**
     * INITIALIZING, WRITING, FINALIZING and the two waiting states may move to any state,
     * including themselves. INACTIVE accepts only INITIALIZING, ABORT only UPDATE_FAILED, and the
     * two end states only INACTIVE.
     */
    private boolean isTransitionAllowed(FirmwareUpdateState state) {
        if (this.state == FirmwareUpdateState.INACTIVE) {
            if (state != FirmwareUpdateState.INITIALIZING) {
                return false;
            }
        } else if (this.state == FirmwareUpdateState.ABORT) {
            if (state != FirmwareUpdateState.UPDATE_FAILED) {
                return false;
            }
        } else if (this.state == FirmwareUpdateState.UPDATE_FAILED) {
            if (state != FirmwareUpdateState.INACTIVE) {
                return false;
            }
        } else if (this.state == FirmwareUpdateState.UPDATE_SUCCEEDED) {
            if (state != FirmwareUpdateState.INACTIVE) {
                return false;
            }
        }
        return true;
    }

    private void notifyStateChanged() {
        GTEventNotifier.getInstance().log(String.format("FIRMWARE UPDATER STATE CHANGED TO: %s", state));
        // The listener hears each state before that state's side effects run.
        if (listener != null) {
            listener.onFirmwareWritingStateUpdated(state);
        }

        switch (state) {
            case INACTIVE:
                // Clears whatever a run may have set up, whichever path led here.
                handler.removeCallbacks(rebootTimeoutRunnable);
                Utils.unregisterForLocalBroadcast(context, disconnectReceiver);
                Utils.unregisterForLocalBroadcast(context, reconnectReceiver);
                break;
            case INITIALIZING:
                Utils.registerForLocalBroadcast(context, disconnectReceiver, "gt-connection-lost");
                beginInitialization();
                break;
            case WRITING:
                sendNextWriteCommand();
                break;
            case ABORT:
                // Each command already created is marked answered and its timeout cancelled before
                // the abort command is queued.
                if (initCommand != null) {
                    initCommand.responseReceived = true;
                    initCommand.invalidateTimeout();
                }
                if (writeCommand != null) {
                    writeCommand.responseReceived = true;
                    writeCommand.invalidateTimeout();
                }
                if (finalizeCommand != null) {
                    finalizeCommand.responseReceived = true;
                    finalizeCommand.invalidateTimeout();
                }
                // Nulling the queue stops the chunk-building loop in beginInitialization if it is
                // still running, and keeps its init command from being sent.
                commandQueue = null;
                commandCenter.queueCommand(GTFirmwareCommands.createAbortCommand(firmwareVersion));
                GTEventNotifier.getInstance().log("FIRMWARE UPDATE WAS ABORTED");
                // Goes straight on to UPDATE_FAILED, which in turn returns to INACTIVE, so ABORT
                // is never a resting state.
                setState(FirmwareUpdateState.UPDATE_FAILED);
                break;
            case FINALIZING:
                finalizeCommand = GTFirmwareCommands.createFinalizeCommand(firmwareVersion);
                // A positive reply leads to waiting for the reboot; any other reply, or an error,
                // aborts.
                finalizeCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                    @Override
                    public void onResponse(GTResponse response) {
                        if (response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
                            setState(FirmwareUpdateState.WAITING_FOR_REBOOT);
                        } else {
                            setState(FirmwareUpdateState.ABORT);
                        }
                    }
                };
                finalizeCommand.errorListener = new GTErrorListener() {
                    @Override
                    public void onError(GTError error) {
                        setState(FirmwareUpdateState.ABORT);
                    }
                };
                commandCenter.queueCommand(finalizeCommand);
                GTEventNotifier.getInstance().log("SENDING FINALIZE FIRMWARE UPDATE!");
                break;
            case WAITING_FOR_REBOOT:
                // Arms the reboot timer alongside the reconnect receiver; a reconnect either
                // before or after the timeout decides the result.
                handler.postDelayed(rebootTimeoutRunnable, GTConfig.firmwareRebootTimeoutMilliseconds());
                Utils.registerForLocalBroadcast(context, reconnectReceiver, "gt-connection-established");
                break;
            case UPDATE_FAILED:
            case UPDATE_SUCCEEDED:
                setState(FirmwareUpdateState.INACTIVE);
                break;
        }
    }

    /**
     * Splitting the image and building the commands happen off the calling thread. The thread
     * keeps the local queue and, holding the same lock as setState, queues the init command only
     * if commandQueue still refers to that queue, meaning that no ABORT ran in between.
     */
    private void beginInitialization() {
        ArrayList<GTCommand> queue = new ArrayList<>();
        commandQueue = queue;
        new Thread() {
            @Override
            public void run() {
                byte[][] chunks = Utils.splitDataIntoChunks(firmwareData, GTConfig.firmwarePacketDataPayloadByteLimit());
                // Set before any write is sent, since sendNextWriteCommand derives indices and
                // progress from it.
                chunkCount = chunks.length;
                GTEventNotifier.getInstance().log(String.format(Locale.US, "Firmware Update Initializing %s File Byte Count: %d WriteCommandCount: %d", firmwareVersion, firmwareData.length, chunkCount));
                initCommand = GTFirmwareCommands.createInitCommand(chunkCount, firmwareData.length);
                for (byte[] chunk : chunks) {
                    if (commandQueue == null) {
                        setState(FirmwareUpdateState.ABORT);
                        return;
                    }
                    queue.add(GTFirmwareCommands.createWriteCommand(chunk));
                }
                // Listeners are attached before the init command is queued, so a reply cannot
                // arrive without them.
                initCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                    @Override
                    public void onResponse(GTResponse response) {
                        if (response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
                            setState(FirmwareUpdateState.WRITING);
                        } else {
                            setState(FirmwareUpdateState.ABORT);
                        }
                    }
                };
                initCommand.errorListener = new GTErrorListener() {
                    @Override
                    public void onError(GTError error) {
                        setState(FirmwareUpdateState.ABORT);
                    }
                };
                synchronized (GTFirmwareUpdater.this) {
                    if (commandQueue == queue) {
                        commandCenter.queueCommand(initCommand);
                    }
                }
            }
        }.start();
    }

    /**
     * Takes the head of the queue as the current write and queues it. A positive reply sends the
     * next chunk or, once the queue is empty, moves to FINALIZING. With an empty queue the call
     * does nothing.
     */
    private void sendNextWriteCommand() {
        if (commandQueue.size() > 0) {
            writeCommand = commandQueue.remove(0);
            // Held in a local so the callbacks keep this command after writeCommand moves on.
            GTCommand command = writeCommand;
            ChunkResponseCallback callback = new ChunkResponseCallback() {
                @Override
                public void handleResponse(GTResponse response) {
                    // While shouldRetry allows it, the chunk is prepared for another attempt, the
                    // command center's current command is aborted, and the chunk is put back at
                    // the head and sent again. Once retries run out, the update aborts.
                    if (command.shouldRetry()) {
                        command.prepareForNextAttempt();
                        commandCenter.abortCurrentCommand();
                        commandQueue.add(0, command);
                        sendNextWriteCommand();
                    } else {
                        setState(FirmwareUpdateState.ABORT);
                    }
                }
            };
            writeCommand.responseListener = new GTCommand.GTCommandResponseListener() {
                @Override
                public void onResponse(GTResponse response) {
                    if (response != null && response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
                        if (commandQueue.size() > 0) {
                            GTEventNotifier.getInstance().log("RESPONSE : " + response);
                            sendNextWriteCommand();
                        } else {
                            setState(FirmwareUpdateState.FINALIZING);
                        }
                    } else {
                        GTEventNotifier.getInstance().log("FIRMWARE UPDATE FAILED!");
                        callback.handleResponse(response);
                    }
                }
            };

            writeCommand.errorListener = new GTErrorListener() {
                @Override
                public void onError(GTError error) {
                    // An error is handled like a failed reply, with no response.
                    callback.handleResponse(null);
                }
            };

            // Index of the chunk just removed: with chunkCount 10, the first send leaves 9 queued,
            // giving 10 - 9 - 1 = 0, and the last leaves 0, giving 9. A retried chunk is
            // re-inserted before removal, so it keeps the same index.
            int chunkSent = chunkCount - commandQueue.size() - 1;
            writeCommand.name = "FIRMWARE DATA: " + chunkSent;
            writeCommand.log = "FIRMWARE DATA: " + chunkSent;
            // The share of chunks sent before this one, e.g. 0.0 for the first of ten and 0.9 for
            // the tenth, so 1.0 is never reported here.
            float progress = (float) chunkSent / chunkCount;
            GTEventNotifier.getInstance().log("FIRMWARE PROGRESS: " + progress + " WRITE COMMAND: " + (chunkSent + 1) + "/" + chunkCount);
            if (listener != null) {
                listener.onFirmwareWriteProgressUpdated(progress);
            }
            commandCenter.queueCommand(writeCommand);
        }
    }

    /**
     * The shared retry-or-abort path for write failures from both the reply and error listeners.
     */
    private interface ChunkResponseCallback {
        void handleResponse(GTResponse response);
    }

    /**
     * Gets progress just before each chunk is queued, and every state change that
     * isTransitionAllowed accepts.
     */
    public interface GTFirmwareUpdaterListener {
        void onFirmwareWriteProgressUpdated(float progress);
        void onFirmwareWritingStateUpdated(FirmwareUpdateState updateState);
    }

    public enum FirmwareUpdateState {
        INACTIVE,
        INITIALIZING,
        WRITING,
        ABORT,
        FINALIZING,
        WAITING_FOR_REBOOT,
        WAITING_FOR_REBOOT_TIMEOUT,
        UPDATE_FAILED,
        UPDATE_SUCCEEDED;

        /**
         * Returns the same text as each constant's name.
         */
        @Override
        public String toString() {
            switch (this) {
                case INACTIVE:
                    return "INACTIVE";
                case INITIALIZING:
                    return "INITIALIZING";
                case WRITING:
                    return "WRITING";
                case ABORT:
                    return "ABORT";
                case FINALIZING:
                    return "FINALIZING";
                case WAITING_FOR_REBOOT:
                    return "WAITING_FOR_REBOOT";
                case WAITING_FOR_REBOOT_TIMEOUT:
                    return "WAITING_FOR_REBOOT_TIMEOUT";
                case UPDATE_FAILED:
                    return "UPDATE_FAILED";
                case UPDATE_SUCCEEDED:
                    return "UPDATE_SUCCEEDED";
            }
            return null;
        }
    }
}
