/*
 * Runs the radio command queue on the main looper. queueCommand inserts by priority, and
 * sendNextCommand sends one command at a time and arms its timeout. An answer, a timeout or an
 * abort goes through finishCurrentCommand, which reports once and sends the next. Incoming packets
 * are joined into one response body before being matched against the command in flight. The
 * keep-alive loop polls every five seconds, and shouldBlockKeepAliveGet stops a second get from
 * being queued until the last message is deleted or the delete fails.
 */
package com.taldera.sdk.commands;

import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.GTEventNotifier;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.interfaces.GTMessageDataListener;
import com.taldera.sdk.packets.GTPacketBuilder;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.types.GTDataTypes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sends the queued commands to the radio one at a time, the highest queue priority first and
 * first-in-first-out within a priority. Answers and timeouts run on the main looper. While
 * connected, the keep-alive poll fetches the messages that the radio received.
 */
public class GTCommandCenter {
    private static final long KEEP_ALIVE_INTERVAL_MILLISECONDS = 5_000L;
    private static final GTCommandCenter instance = new GTCommandCenter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GTCommand> queue = new ArrayList<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * The command sent and not yet finished; null lets sendNextCommand send the next one.
     */
    private GTCommand currentCommand;
    private GTMessageDataListener messageDataListener;
    /**
     * True while a get-message command is pending, so keep-alive ticks don't queue another.
     */
    private boolean shouldBlockKeepAliveGet;
    // The next message comes up once the last one is deleted.
    private final GTDeleteLastMessageListener deleteLastMessageListener = () -> {
        shouldBlockKeepAliveGet = false;
        // Polling right away fetches the next stored message without waiting up to five seconds
        // for the next tick.
        keepAliveGet();
    };
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            keepAliveGet();
            // Reschedules itself, so one run starts a poll every five seconds until its callbacks
            // are removed.
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MILLISECONDS);
        }
    };

    public static GTCommandCenter getInstance() {
        return instance;
    }

    public void setMessageDataListener(GTMessageDataListener messageDataListener) {
        this.messageDataListener = messageDataListener;
    }

    public void setShouldBlockKeepAliveGet(boolean shouldBlockKeepAliveGet) {
        this.shouldBlockKeepAliveGet = shouldBlockKeepAliveGet;
    }

    public void queueCommand(GTCommand command) {
        handler.post(() -> {
            int index = 0;
            // The scan passes every entry of equal or higher priority, so equal priorities stay
            // first in, first out: with priorities 5, 5, 1 a new 5 goes to index 2, ahead of the
            // 1.
            while (index < queue.size() && queue.get(index).queuePriority >= command.queuePriority) {
                index++;
            }
            queue.add(index, command);
            sendNextCommand();
        });
    }

    public void abortCurrentCommand() {
        if (currentCommand != null) {
            // Marking the command answered first makes finishCurrentCommand skip the report, so
            // the null report is never run and no listener hears of it; the next command is then
            // sent.
            currentCommand.responseReceived = true;
            finishCurrentCommand(null);
        }
    }

    public void onConnected() {
        handler.post(() -> {
            // Removing any pending tick first keeps a reconnect from starting a second polling
            // loop.
            handler.removeCallbacks(keepAliveRunnable);
            // Clears any block left from before, so the first poll can queue a get.
            shouldBlockKeepAliveGet = false;
            sendNextCommand();
            // Runs the first poll now instead of after five seconds; it then reschedules itself.
            keepAliveRunnable.run();
        });
    }

    /**
     * The command in flight will not be answered: it fails as timed out, unless it was given up.
     */
    public void onDisconnected() {
        handler.post(() -> {
            handler.removeCallbacks(keepAliveRunnable);
            if (currentCommand != null) {
                // The timeout path fails the command and then finds sendNextCommand stopped by the
                // missing link, so queued commands wait for onConnected.
                onCommandTimeout(currentCommand);
            }
        });
    }

    public void onPacketReceived(byte[] packet) {
        handler.post(() -> {
            // A null chunk means the packet's hash didn't check, and the whole packet is dropped.
            byte[] chunk = GTPacketBuilder.chunkOf(packet);
            if (chunk == null) {
                GTEventNotifier.getInstance().log("REFUSED PACKET WITH A BAD HASH");
                return;
            }
            // Byte 1 is the chunk index: index 0 starts a new response and drops any partial one
            // before it.
            if (packet[1] == 0) {
                incoming.reset();
            }
            incoming.writeBytes(chunk);
            // Byte 2 is the chunk count, so the body is complete at the last index: with a count
            // of 3, chunks 0, 1 and 2 arrive and the third triggers handling. Byte 0 becomes two
            // upper-case hex digits, 0x0A giving "0A", to compare with the command's response
            // codes.
            if ((packet[1] & 0xFF) + 1 >= (packet[2] & 0xFF)) {
                handleResponse(String.format(Locale.US, "%02X", packet[0] & 0xFF), incoming.toByteArray());
            }
        });
    }

    private void handleResponse(String responseCode, byte[] body) {
        GTCommand command = currentCommand;
        // An answer with no command in flight, or matching neither of its codes, gets no code; the
        // command in flight then keeps waiting for its own answer or timeout.
        GTDataTypes.GTCommandResponseCode code = command == null ? null
                : responseCode.equals(command.positiveResponse) ? GTDataTypes.GTCommandResponseCode.POSITIVE
                : responseCode.equals(command.negativeResponse) ? GTDataTypes.GTCommandResponseCode.NEGATIVE : null;
        if (code == null) {
            GTEventNotifier.getInstance().log("DROPPED UNEXPECTED RESPONSE: " + responseCode);
            return;
        }
        GTResponse response = new GTResponse(code, body);
        GTEventNotifier.getInstance().log(command.name + " RESPONSE: " + response);
        // Delivery is wrapped so it happens only if the command wasn't already answered, timed out
        // or aborted.
        finishCurrentCommand(() -> command.deliverResponse(response));
    }

    private void onCommandTimeout(GTCommand command) {
        GTEventNotifier.getInstance().log("TIMED OUT: " + command.name);
        finishCurrentCommand(() -> {
            if (command.errorListener != null) {
                // The error carries COMMAND_TIMED_OUT and the command's name.
                command.errorListener.onError(GTError.commandTimedOut(command.name));
            }
        });
    }

    /**
     * Ends the command in flight: the slot is cleared and the timeout canceled before reporting.
     * The report runs only for the first of answer, timeout or abort, since responseReceived is
     * set before it runs. The next queued command goes out in any case, and currentCommand must be
     * non-null here.
     */
    private void finishCurrentCommand(Runnable report) {
        GTCommand command = currentCommand;
        currentCommand = null;
        command.invalidateTimeout();
        if (!command.responseReceived) {
            command.responseReceived = true;
            report.run();
        }
        sendNextCommand();
    }

    private void sendNextCommand() {
        // Sends nothing while a command is in flight, the queue is empty or the link is down;
        // onConnected, queueCommand and finishCurrentCommand call here again.
        if (currentCommand != null || queue.isEmpty() || !GTConnectionManager.getInstance().isConnected()) {
            return;
        }
        GTCommand command = queue.remove(0);
        currentCommand = command;
        GTEventNotifier.getInstance().log(command.log);
        command.timeoutHandler = handler;
        // The timeout is armed before the packets are written, so a link that swallows them still
        // ends the command after commandTimeoutAmount milliseconds.
        command.timeoutRunnable = () -> onCommandTimeout(command);
        handler.postDelayed(command.timeoutRunnable, command.commandTimeoutAmount);
        // All packets of the command go out back to back; the answer may come as several packets
        // that onPacketReceived joins.
        for (byte[] packet : command.packets) {
            GTConnectionManager.getInstance().writePacket(packet);
        }
    }

    private void keepAliveGet() {
        // A poll needs a message listener, no get already pending and a connected radio; otherwise
        // the tick does nothing.
        if (messageDataListener != null && !shouldBlockKeepAliveGet && GTConnectionManager.getInstance().isConnected()) {
            sendGetMessage(messageDataListener);
        }
    }

    public void sendEcho(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(GTCommandBuilder.echo(responseListener, errorListener));
    }

    public void sendSetGid(GTGid gid, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(GTCommandBuilder.setGid(gid, responseListener, errorListener));
    }

    public void sendDeleteGid(GTGid gid, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueWithListeners(GTCommandBuilder.deleteGid(gid, errorListener), responseListener, errorListener);
    }

    public void sendSetPublicKey(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueWithListeners(GTCommandBuilder.setPublicKey(), responseListener, errorListener);
    }

    public void sendResetTaldeRa(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueWithListeners(GTCommandBuilder.resetTaldeRa(), responseListener, errorListener);
    }

    public void sendStoreDateTime(String emergencyText, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(GTCommandBuilder.storeDateTime(emergencyText, responseListener, errorListener));
    }

    /**
     * Returns false when no command could be built: the error listener was told why.
     */
    public boolean sendMessage(byte[] messagePayload, GTGid receiverGID, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEncrypted) {
        return queueIfBuilt(GTCommandBuilder.sendMessage(messagePayload, receiverGID, responseListener, errorListener, isEncrypted));
    }

    public boolean sendMessageWithHops(byte[] messagePayload, GTGid receiverGID, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEncrypted, int hopLimit, boolean preventMoreHops, int resendId) {
        return queueIfBuilt(GTCommandBuilder.sendMessageWithHops(messagePayload, receiverGID, responseListener, errorListener, isEncrypted, hopLimit, preventMoreHops, resendId));
    }

    public void sendGetMessage(GTMessageDataListener messageDataListener) {
        // Set before queueing, so a keep-alive tick that runs before the get finishes doesn't
        // queue another.
        shouldBlockKeepAliveGet = true;
        queueCommand(GTCommandBuilder.getMessage(TaldeRa.getContext(), messageDataListener, deleteLastMessageListener));
    }

    /**
     * The listener hears of a positive answer; any other outcome lets the keep-alive poll get again.
     */
    public void sendDeleteLastMessage( GTDeleteLastMessageListener deleteLastMessageListener) {
        GTCommand command = GTCommandBuilder.deleteLastMessage();
        // The positive case leaves the block to the listener, which for the command center's own
        // listener clears it and polls at once.
        queueWithListeners(command, response -> {
            if (response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
                deleteLastMessageListener.onLastMessageDeleted();
            } else {
                shouldBlockKeepAliveGet = false;
            }
        }, error -> shouldBlockKeepAliveGet = false);
    }

    public void sendGetSystemInfo(GTSystemInfoResponseListener responseListener, GTErrorListener errorListener) {
        // A negative answer becomes a NEGATIVE_RESPONSE error rather than a response, and with no
        // error listener it is dropped; a positive answer needs a non-null responseListener.
        queueWithListeners(GTCommandBuilder.getSystemInfo(), response -> {
            if (response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
                responseListener.onResponse(new SystemInfoResponseData(response));
            } else if (errorListener != null) {
                errorListener.onError(new GTError(GTError.NEGATIVE_RESPONSE, "System info refused: " + response));
            }
        }, errorListener);
    }

    public void sendSetEmergencyBeacon(boolean shouldBeOn, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(GTCommandBuilder.setEmergencyBeacon(shouldBeOn, responseListener, errorListener));
    }

    public void sendGetEmergencyBeaconStatus(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(GTCommandBuilder.getEmergencyBeaconStatus(responseListener, errorListener));
    }

    public void sendSetGeoRegion(Place region, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueWithListeners(GTCommandBuilder.setGeoRegion(region), responseListener, errorListener);
    }

    public void sendGetGeoRegion(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueWithListeners(GTCommandBuilder.getGeoRegion(), responseListener, errorListener);
    }

    private void queueWithListeners(GTCommand command, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        // These replace any listeners the builder set on the command.
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        queueCommand(command);
    }

    private boolean queueIfBuilt(GTCommand command) {
        if (command == null) {
            return false;
        }
        queueCommand(command);
        return true;
    }

    public interface GTSystemInfoResponseListener {
        void onResponse(SystemInfoResponseData systemInfoResponseData);
    }

    public interface GTDeleteLastMessageListener {
        void onLastMessageDeleted();
    }
}
