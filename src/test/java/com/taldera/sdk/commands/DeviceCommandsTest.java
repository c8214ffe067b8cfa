/*
 * Each test queues commands through the command center, idles the looper so they are sent and
 * answered, and then checks the collected responses or the fields the StandInRadio keeps.
 */
package com.taldera.sdk.commands;

import static org.junit.Assert.*;

import android.location.Location;

import com.taldera.sdk.RadioTest;
import com.taldera.sdk.TLVSection;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.encryption.SecurityManager;
import com.taldera.sdk.firmware.GTFirmwareVersion;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.messages.GTMessageData;
import com.taldera.sdk.messages.GTTextAndLocationMessageData;
import com.taldera.sdk.messages.GTTextOnlyMessageData;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.user.User;
import com.taldera.sdk.user.UserDataStore;
import com.taldera.sdk.utils.GTConfig;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceCommandsTest extends RadioTest {

    private byte[] lastBody() {
        // Every caller expects the latest response to be positive, so a negative answer fails here
        // instead of later.
        assertEquals(GTDataTypes.GTCommandResponseCode.POSITIVE, responses.get(responses.size() - 1).getResponseCode());
        return responses.get(responses.size() - 1).getBody();
    }

    @Test
    public void echoSendsTheCurrentUsersGidOrNineZeros() {
        commandCenter.sendEcho(responseListener, errorListener);
        idle();
        // With no current user, the echo body is nine zero bytes: a zero type byte and a zero GID.
        assertArrayEquals(new byte[9], lastBody());
        UserDataStore.getInstance().setCurrentUser(new User("Ana", 5551234L));
        commandCenter.sendEcho(responseListener, errorListener);
        idle();
        // With a user set, the body is a 00 type byte, then 5551234 as 8 big-endian bytes, the
        // layout of GTGid.asDataWithType.
        assertArrayEquals(ByteBuffer.allocate(9).put((byte) 0).putLong(5551234L).array(), lastBody());
    }

    @Test
    public void gidPublicKeyAndResetReachTheRadio() {
        commandCenter.sendSetGid(GTGid.initWithBase(5551234L), responseListener, errorListener);
        commandCenter.sendSetPublicKey(responseListener, errorListener);
        // One idle runs both queued commands, so the radio has received both before the checks.
        idle();
        assertEquals(5551234L, radio.gid);
        assertArrayEquals(SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext()), radio.publicKey);
        commandCenter.sendDeleteGid(GTGid.initWithBase(5551234L), responseListener, errorListener);
        idle();
        assertEquals(0L, radio.gid);
        commandCenter.sendResetTaldeRa(responseListener, errorListener);
        idle();
        // Four answers in all (set GID, set key, delete GID and reset), and the reset also clears
        // the radio's stored key.
        assertEquals(4, responses.size());
        lastBody();
        assertNull(radio.publicKey);
    }

    @Test
    public void systemInfoReportsTheRadiosFirmwareVersion() {
        radio.firmwareVersion = new GTFirmwareVersion(3, 2, 1);
        List<SystemInfoResponseData> infos = new ArrayList<>();
        commandCenter.sendGetSystemInfo(infos::add, errorListener);
        idle();
        assertEquals(new GTFirmwareVersion(3, 2, 1), infos.get(0).getFirmwareVersion());
    }

    @Test
    public void storeDateTimeCarriesTheEmergencyTextAndTheLastLocation() {
        commandCenter.sendStoreDateTime("Help", responseListener, errorListener);
        idle();
        lastBody();
        Map<Integer, byte[]> stored = radio.storedDateTime;
        // Section 9 holds a 4-byte time in seconds, allowed to differ from now by up to 5.
        assertEquals(System.currentTimeMillis() / 1000, ByteBuffer.wrap(stored.get(9)).getInt(), 5);
        // With no current user, the data in section 10 is text only.
        assertEquals("Help", ((GTTextOnlyMessageData) GTMessageData.fromBytes(stored.get(10))).text);

        User user = new User("Ana", 5551234L);
        Location location = new Location("gps");
        location.setLatitude(43.26);
        location.setLongitude(-2.93);
        user.setLastLocation(location);
        UserDataStore.getInstance().setCurrentUser(user);
        commandCenter.sendStoreDateTime("Help", responseListener, errorListener);
        idle();
        // Once the user has a last location, the same command sends text and location, with a
        // location name built from the user's name.
        GTTextAndLocationMessageData emergency = (GTTextAndLocationMessageData) GTMessageData.fromBytes(radio.storedDateTime.get(10));
        assertEquals("Help", emergency.text);
        assertEquals(43.26, emergency.location.latitude, 0);
        assertEquals("Ana's Last Emergency Location", emergency.location.name);
    }

    @Test
    public void emergencyBeaconAndGeoRegionAreSetThenRead() {
        commandCenter.sendSetEmergencyBeacon(true, responseListener, errorListener);
        commandCenter.sendGetEmergencyBeaconStatus(responseListener, errorListener);
        idle();
        // Section 11 reads back the beacon as the single byte 1 after it was set to true.
        assertArrayEquals(new byte[]{1}, TLVSection.parse(lastBody()).get(11));
        commandCenter.sendSetGeoRegion(Place.AUSTRALIA, responseListener, errorListener);
        commandCenter.sendGetGeoRegion(responseListener, errorListener);
        idle();
        // The region reads back as one byte, the ordinal of the Place that was set.
        assertArrayEquals(new byte[]{(byte) Place.AUSTRALIA.ordinal()}, TLVSection.parse(lastBody()).get(31));
    }

    @Test
    public void unansweredCommandTimesOutAndRefusedPacketIsNegative() {
        // A connection that drops every packet leaves the echo unanswered.
        GTConnectionManager.getInstance().connect(packet -> { }, GTConnectionManager.GTDeviceType.MESH);
        commandCenter.sendEcho(responseListener, errorListener);
        // One millisecond before the normal timeout nothing has failed yet; one more millisecond
        // reports COMMAND_TIMED_OUT and no response.
        idleFor(GTConfig.normalCommandTimeoutMilliseconds() - 1);
        assertTrue(errors.isEmpty());
        idleFor(1);
        assertEquals(GTError.COMMAND_TIMED_OUT, errors.get(0).code);
        assertTrue(responses.isEmpty());

        // a packet changed on the way fails its hash check, and the radio refuses it
        GTConnectionManager.getInstance().connect(packet -> {
            // Byte 3 is the first chunk byte after the three-byte header, so flipping its low bit
            // leaves the framing intact but changes the hashed content.
            packet[3] ^= 1;
            radio.writePacket(packet);
        }, GTConnectionManager.GTDeviceType.MESH);
        commandCenter.sendStoreDateTime("Help", responseListener, errorListener);
        idle();
        assertEquals(GTDataTypes.GTCommandResponseCode.NEGATIVE, responses.get(0).getResponseCode());
        assertNull(radio.storedDateTime);
    }

    @Test
    public void queueSendsHigherPrioritiesFirstAndResendsBeforeNewMessages() {
        // Disconnecting first keeps all four commands waiting, so the send order depends only on
        // the queue.
        GTConnectionManager.getInstance().disconnect();
        List<String> order = new ArrayList<>();
        GTGid receiver = GTGid.initWithBase(5551234L);
        commandCenter.sendMessage("new".getBytes(), receiver, response -> order.add("new"), errorListener, false);
        // The resend is queued after the new message, but it must still go out before it.
        commandCenter.sendMessageWithHops("resend".getBytes(), receiver, response -> order.add("resend"), errorListener, false, 1, false, 7);
        commandCenter.sendEcho(response -> order.add("echo"), errorListener);
        commandCenter.sendGetEmergencyBeaconStatus(response -> order.add("beacon"), errorListener);
        idle();
        assertTrue(order.isEmpty());
        radio.connect();
        idle();
        // The echo and the beacon query were queued last yet are answered before both messages,
        // and the resend goes before the new message.
        assertEquals(List.of("echo", "beacon", "resend", "new"), order);
    }
}
