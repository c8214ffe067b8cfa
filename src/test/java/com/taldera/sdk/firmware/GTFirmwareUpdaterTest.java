/*
 * Drives GTFirmwareUpdater against the radio inherited from RadioTest, using a zero-filled
 * temporary file as the image and recording every state and progress value the listener reports.
 * Each test calls start, which begins the update and waits for the first two states, then idles so
 * the radio's answers and its delayed reboot can arrive. Links passed to GTConnectionManager sit
 * in front of radio.writePacket to damage or drop chosen packets, and the onProgress hook lets a
 * test disconnect or stop mid-write.
 */
package com.taldera.sdk.firmware;

import static com.taldera.sdk.firmware.GTFirmwareUpdater.FirmwareUpdateState.*;
import static org.junit.Assert.*;

import com.taldera.sdk.RadioTest;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.exceptions.GTFirmwareFileDataException;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.stubs.StandInRadio;
import com.taldera.sdk.utils.GTConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GTFirmwareUpdaterTest extends RadioTest {
    /**
     * Differs from the radio's starting 1.0.0, so a system-info answer of this version shows that
     * the finalize body reached the radio.
     */
    private static final GTFirmwareVersion NEW_VERSION = new GTFirmwareVersion(2, 1, 0);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<GTFirmwareUpdater.FirmwareUpdateState> states = new ArrayList<>();
    private final List<Float> progress = new ArrayList<>();
    /**
     * Runs inside each progress callback; tests swap this no-op for a disconnect or a stop.
     */
    private Runnable onProgress = () -> { };
    private GTFirmwareUpdater updater;
    private int writeAttempts;

    /**
     * Can throw GTFirmwareFileDataException from the constructor, before any update starts.
     */
    private void start(int byteCount) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[byteCount]);
        updater = new GTFirmwareUpdater(new FirmwareSource(file, NEW_VERSION), new GTFirmwareUpdater.GTFirmwareUpdaterListener() {
            @Override
            public void onFirmwareWriteProgressUpdated(float value) {
                progress.add(value);
                onProgress.run();
            }

            @Override
            public void onFirmwareWritingStateUpdated(GTFirmwareUpdater.FirmwareUpdateState state) {
                states.add(state);
            }
        });
        updater.startFirmwareUpdate();
        // Waits at most 300 rounds of 10 ms, about 3 s, for two states to be recorded.
        for (int i = 0; i < 300 && states.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Refuses the first badWrites write packets that open a chunk, by changing a byte on the way. */
    private void connectRefusingWrites(int badWrites) {
        GTConnectionManager.getInstance().connect(packet -> {
            // The post-increment runs only for chunk-opening 0x31 packets, so writeAttempts counts
            // each of them, refused or not; with badWrites 1 the first gives 0 < 1 and is damaged,
            // and after that 1 < 1 fails.
            if (packet[0] == 0x31 && packet[1] == 0 && writeAttempts++ < badWrites) {
                // A copy is changed, leaving the caller's array untouched; the flipped byte is
                // meant to make the radio's chunkOf fail, so it answers with the refusal code.
                packet = packet.clone();
                packet[5] ^= 1;
            }
            radio.writePacket(packet);
        }, GTConnectionManager.GTDeviceType.MESH);
    }

    @Test
    public void updateWritesEveryChunkAndSucceedsAfterTheReboot() throws Exception {
        start(3 * GTConfig.firmwarePacketDataPayloadByteLimit());
        // Covers the radio's 500 ms disconnect and 3000 ms reconnect after finalize.
        idleFor(StandInRadio.REBOOT_RECONNECT_DELAY_MILLISECONDS);
        assertEquals(List.of(INITIALIZING, WRITING, FINALIZING, WAITING_FOR_REBOOT, UPDATE_SUCCEEDED, INACTIVE), states);
        // One progress value per chunk, and none at completion.
        assertEquals(List.of(0f, 1 / 3f, 2 / 3f), progress);
        List<SystemInfoResponseData> infos = new ArrayList<>();
        commandCenter.sendGetSystemInfo(infos::add, errorListener);
        idle();
        assertEquals(NEW_VERSION, infos.get(0).getFirmwareVersion());
    }

    @Test
    public void unreadableOrOversizedFileIsRefused() {
        GTFirmwareUpdater.GTFirmwareUpdaterListener listener = null;
        assertThrows(GTFirmwareFileDataException.class, () -> new GTFirmwareUpdater(new FirmwareSource(new File(folder.getRoot(), "missing.bin"), NEW_VERSION), listener));
        // start throws from the constructor here, so nothing is started.
        assertThrows(GTFirmwareFileDataException.class, () -> start(500_001));
    }

    @Test
    public void disconnectOrStopAbortsAndTheRadioDiscardsTheImage() throws Exception {
        // Disconnects at the first progress report; the test expects an abort and, once the radio
        // is connected again, no image left on it.
        onProgress = radio::disconnect;
        start(600);
        radio.connect();
        idle();
        assertEquals(List.of(INITIALIZING, WRITING, ABORT, UPDATE_FAILED, INACTIVE), states);
        assertNull(radio.firmwareImage);

        states.clear();
        onProgress = () -> updater.stopFirmwareUpdate();
        start(600);
        idle();
        assertEquals(List.of(INITIALIZING, WRITING, ABORT, UPDATE_FAILED, INACTIVE), states);
        assertNull(radio.firmwareImage);
        // Only a successful finalize changes the radio's version.
        assertEquals(new GTFirmwareVersion(1, 0, 0), radio.firmwareVersion);

        // Restarts the finished updater and stops it at once.
        updater.startFirmwareUpdate();
        updater.stopFirmwareUpdate();
        Thread.sleep(100);
        idle();
        assertNull(radio.firmwareImage);
    }

    @Test
    public void refusedWriteIsRetriedUntilItsRetriesRunOut() throws Exception {
        connectRefusingWrites(1);
        start(600);
        assertEquals(List.of(INITIALIZING, WRITING, FINALIZING, WAITING_FOR_REBOOT), states);
        // Four attempts, one refused write retried and the rest accepted.
        assertEquals(4, writeAttempts);

        idleFor(StandInRadio.REBOOT_RECONNECT_DELAY_MILLISECONDS);
        states.clear();
        writeAttempts = 0;
        connectRefusingWrites(Integer.MAX_VALUE);
        start(600);
        assertEquals(List.of(INITIALIZING, WRITING, ABORT, UPDATE_FAILED, INACTIVE), states);
        // With every attempt refused, the first chunk is tried four times before the abort.
        assertEquals(4, writeAttempts);
    }

    @Test
    public void rebootTimeoutWaitsForALateReconnectAndAnUnansweredFinalizeAborts() throws Exception {
        // The radio disconnects on reboot but never comes back, so the reboot timeout fires.
        radio.reconnectAfterReboot = false;
        start(600);
        idleFor(GTConfig.firmwareRebootTimeoutMilliseconds());
        assertEquals(WAITING_FOR_REBOOT_TIMEOUT, states.get(states.size() - 1));
        // A reconnect after the timeout still ends in UPDATE_SUCCEEDED.
        radio.connect();
        idle();
        assertEquals(List.of(INITIALIZING, WRITING, FINALIZING, WAITING_FOR_REBOOT, WAITING_FOR_REBOOT_TIMEOUT, UPDATE_SUCCEEDED, INACTIVE), states);

        states.clear();
        // Drops every 0x32 (finalize) packet, so finalize goes unanswered until the command
        // timeout.
        GTConnectionManager.getInstance().connect(packet -> {
            if (packet[0] != 0x32) {
                radio.writePacket(packet);
            }
        }, GTConnectionManager.GTDeviceType.MESH);
        start(600);
        idleFor(GTConfig.firmwareUpdateCommandTimeoutMilliseconds());
        assertEquals(List.of(INITIALIZING, WRITING, FINALIZING, ABORT, UPDATE_FAILED, INACTIVE), states);
    }
}
