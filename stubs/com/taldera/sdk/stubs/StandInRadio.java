package com.taldera.sdk.stubs;

import android.os.Handler;
import android.os.Looper;

import com.taldera.sdk.TLVSection;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.commands.GTCommand;
import com.taldera.sdk.commands.GTSendMessageCommand;
import com.taldera.sdk.firmware.GTFirmwareVersion;
import com.taldera.sdk.packets.GTPacketBuilder;
import com.taldera.sdk.responses.SystemInfoResponseData;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in radio: a plain replacement for the device, which is not rebuilt here. It keeps what it
 * is told and answers from what it is sent, with the command code + 0x40, or + 0xC0 to refuse. It
 * hears its own messages. After a firmware update it reboots: it disconnects, then reconnects.
 */
public class StandInRadio implements GTConnectionManager.GTDeviceLink {
    public static final long REBOOT_DISCONNECT_DELAY_MILLISECONDS = 500L;
    public static final long REBOOT_RECONNECT_DELAY_MILLISECONDS = 3_000L;
    private static final byte[] EMPTY = new byte[0];
    public final List<byte[]> inbox = new ArrayList<>();
    public final GTConnectionManager.GTDeviceType deviceType;
    public long gid;
    public byte[] publicKey;
    public Map<Integer, byte[]> storedDateTime;
    public boolean emergencyBeaconOn;
    public int geoRegion;
    public GTFirmwareVersion firmwareVersion = new GTFirmwareVersion(1, 0, 0);
    public boolean reconnectAfterReboot = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public ByteArrayOutputStream firmwareImage;
    private ByteArrayOutputStream incoming;
    private int firmwareByteCount;

    public StandInRadio(GTConnectionManager.GTDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void connect() {
        GTConnectionManager.getInstance().connect(this, deviceType);
    }

    public void disconnect() {
        GTConnectionManager.getInstance().disconnect();
    }

    @Override
    public void writePacket(byte[] packet) {
        int commandCode = packet[0] & 0xFF;
        byte[] chunk = GTPacketBuilder.chunkOf(packet);
        if (chunk == null) {
            incoming = null;
            answer(commandCode, null);
            return;
        }
        if (packet[1] == 0) {
            incoming = new ByteArrayOutputStream();
        }
        if (incoming == null) {
            return;
        }
        incoming.writeBytes(chunk);
        if ((packet[1] & 0xFF) + 1 == (packet[2] & 0xFF)) {
            byte[] body = incoming.toByteArray();
            incoming = null;
            answer(commandCode, handle(commandCode, body));
        }
    }

    /**
     * Carries out a command; the body of the positive answer, or null to refuse it.
     */
    private byte[] handle(int commandCode, byte[] body) {
        switch (commandCode) {
            case 0x00: // echo
                return body;
            case 0x01: // set GID
                gid = ByteBuffer.wrap(body, 1, 8).getLong();
                return EMPTY;
            case 0x0D: // delete GID
                gid = 0;
                return EMPTY;
            case 0x02: // set public key
                publicKey = TLVSection.parse(body).get(2);
                return EMPTY;
            case 0x03: // send message: it hears itself
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                message.writeBytes(TLVSection.createDataFromTLV(GTSendMessageCommand.SENDER_TLV, ByteBuffer.allocate(8).putLong(gid).array()));
                message.writeBytes(body);
                inbox.add(message.toByteArray());
                return EMPTY;
            case 0x04: // system info
                return TLVSection.createDataFromTLV(SystemInfoResponseData.FIRMWARE_VERSION_TLV, firmwareVersion.toBytes());
            case 0x06: // get message
                return inbox.isEmpty() ? EMPTY : inbox.get(0);
            case 0x07: // delete last message
                if (!inbox.isEmpty()) {
                    inbox.remove(0);
                }
                return EMPTY;
            case 0x0B: // reset
                gid = 0;
                publicKey = null;
                inbox.clear();
                emergencyBeaconOn = false;
                return EMPTY;
            case 0x16: // store date and time
                storedDateTime = TLVSection.parse(body);
                return EMPTY;
            case 0x1C: // set emergency beacon
                emergencyBeaconOn = TLVSection.parse(body).get(11)[0] == 1;
                return EMPTY;
            case 0x1D: // get emergency beacon status, of the TLV type that the body names
                return new TLVSection(TLVSection.parse(body).get(12)[0], emergencyBeaconOn).toBytes();
            case 0x21: // set geo region
                geoRegion = TLVSection.parse(body).get(31)[0];
                return EMPTY;
            case 0x22: // get geo region
                return TLVSection.createDataFromTLV(31, new byte[]{(byte) geoRegion});
            case 0x30: // init
                firmwareByteCount = ByteBuffer.wrap(body).getInt(4);
                firmwareImage = new ByteArrayOutputStream();
                return EMPTY;
            case 0x31: // write
                if (firmwareImage == null) {
                    return null;
                }
                firmwareImage.writeBytes(body);
                return EMPTY;
            case 0x32: // finalize
                if (firmwareImage == null || firmwareImage.size() != firmwareByteCount) {
                    return null;
                }
                firmwareImage = null;
                firmwareVersion = GTFirmwareVersion.fromBytes(body);
                reboot();
                return EMPTY;
            case 0x33: // abort
                firmwareImage = null;
                return EMPTY;
            default:
                return null;
        }
    }

    private void reboot() {
        handler.postDelayed(this::disconnect, REBOOT_DISCONNECT_DELAY_MILLISECONDS);
        if (reconnectAfterReboot) {
            handler.postDelayed(this::connect, REBOOT_RECONNECT_DELAY_MILLISECONDS);
        }
    }

    private void answer(int commandCode, byte[] body) {
        GTCommand response = new GTCommand();
        response.commandCode = String.format(Locale.US, "%02X", commandCode + (body == null ? 0xC0 : 0x40));
        response.rawData = body;
        for (byte[] packet : GTPacketBuilder.generatePackets(response)) {
            GTConnectionManager.getInstance().onPacketReceived(packet);
        }
    }
}
