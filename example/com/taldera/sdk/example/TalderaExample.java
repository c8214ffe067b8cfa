/*
 * Drives the SDK end to end in a Robolectric test: it initializes the SDK, connects a StandInRadio
 * as a MESH device, sets a current user and registers for received text messages. It then sets the
 * user's GID on the radio, sends a message to that same GID and writes a firmware file. Commands,
 * answers and timeouts are posted to the main looper, so nothing happens until the test idles that
 * looper. The order matters: initialize must come first because connecting sends broadcasts
 * through the stored Context.
 */
package com.taldera.sdk.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.commands.GTCommandCenter;
import com.taldera.sdk.firmware.FirmwareSource;
import com.taldera.sdk.firmware.GTFirmwareUpdater;
import com.taldera.sdk.firmware.GTFirmwareVersion;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.messages.GTTextOnlyMessageData;
import com.taldera.sdk.stubs.StandInRadio;
import com.taldera.sdk.user.User;
import com.taldera.sdk.user.UserDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Uses the SDK on the stand-in radio: mvn -q test -Dtest=TalderaExample */
@RunWith(RobolectricTestRunner.class)
public class TalderaExample {

    @Test
    public void run() throws Exception {
        TaldeRa.initialize(RuntimeEnvironment.getApplication());
        new StandInRadio(GTConnectionManager.GTDeviceType.MESH).connect();
        GTCommandCenter commandCenter = GTCommandCenter.getInstance();
        User user = new User("Ana", 5551234L);
        UserDataStore.getInstance().setCurrentUser(user);
        // Every received message is cast to GTTextOnlyMessageData, so any other message type would
        // end this callback with a ClassCastException.
        commandCenter.setMessageDataListener((sender, messageData) ->
                System.out.println("Received from " + sender + ": " + ((GTTextOnlyMessageData) messageData).text));
        GTGid myGid = GTGid.initWithBase(user.getGID());
        commandCenter.sendSetGid(myGid, null, null);
        commandCenter.sendMessage(new GTTextOnlyMessageData("Hello, mesh").serializeToBytes(), myGid,
                response -> System.out.println("Message sent: " + response.getResponseCode()), null, false);
        // Runs five seconds of queued main-looper work: the set-GID and send commands, their
        // answers or timeouts, and the keep-alive poll that fetches received messages.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        File firmwareFile = File.createTempFile("firmware", ".bin");
        Files.write(firmwareFile.toPath(), new byte[1000]);
        GTFirmwareUpdater updater = new GTFirmwareUpdater(new FirmwareSource(firmwareFile, new GTFirmwareVersion(2, 0, 0)),
                new GTFirmwareUpdater.GTFirmwareUpdaterListener() {
                    @Override
                    public void onFirmwareWriteProgressUpdated(float progress) {
                        System.out.println("Firmware progress: " + progress);
                    }

                    @Override
                    public void onFirmwareWritingStateUpdated(GTFirmwareUpdater.FirmwareUpdateState state) {
                        System.out.println("Firmware update: " + state);
                    }
                });
        updater.startFirmwareUpdate();
        // Waits for the update to end, stopping early at INACTIVE: up to 100 rounds, each sleeping
        // 10 ms and advancing the looper 100 ms, which is at most ten seconds of looper time.
        for (int i = 0; i < 100 && updater.getFirmwareUpdateState() != GTFirmwareUpdater.FirmwareUpdateState.INACTIVE; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
