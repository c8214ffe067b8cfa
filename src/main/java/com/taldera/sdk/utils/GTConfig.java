package com.taldera.sdk.utils;

import com.taldera.sdk.bluetooth.GTConnectionManager;

/**
 * Class to hold the different data limits for the taldeRa SDK.
 */
public class GTConfig {

    /**
     * The longest a command should ever take to complete before we cancel the operation.
     */
    public static long resetCommandTimeoutMilliseconds() { return 0l; }

    /**
     * Some commands should take an extra long time to complete, this is just the default minimum timeout.
     */
    public static long normalCommandTimeoutMilliseconds() { return 14_000l; }

    /**
     * The standard minimum hop count.
     */
    public static final int MIN_HOP_COUNT = 1;

    /**
     * The standard maximum hop count.
     */
    public static final int MAX_HOP_COUNT = 3;

    /**
     * The shortest a command should take to complete before we cancel the operation.
     */
    public static long sendMessageTimeout() {
        // Reads the device type on every call, so the result follows the currently connected
        // device: 7000 ms for MESH, 14000 ms for any other type.
        return GTConnectionManager.getInstance().getDeviceType() == GTConnectionManager.GTDeviceType.MESH ? 7_000l : 14_000l;
    }

    /**
     * The longest a command should ever take to complete before we cancel the operation.
     */
    public static long getMeshMessageTimeoutMilliseconds(int hopCount, int messagePayloadLength) {
        int timeoutSeconds = 0;

        // Any hop count other than 1 or 2, including 0, negatives and values above MAX_HOP_COUNT,
        // gets the 14 second base.
        switch (hopCount) {

            // 1 hop count is a direct message (i.e. maxHopCount set to off)
            case 1:
                timeoutSeconds = 3;
                break;

            // 2 hop count is a mesh relay where each relay device is at most 1 hop away from another
            case 2:
                timeoutSeconds = 10;
                break;

            // 3 hop count is a mesh relay (default hop count)
            case 3:
            default:
                timeoutSeconds = 14;
                break;
        }

        long maxMessageSentTimeoutMilliseconds = timeoutSeconds * 1_000l;

        // Add 120ms for each unit of the message payload length.
        if (hopCount != 0) {
            // Hop count 0 keeps the 14 second base but gets no payload allowance. Example: 2 hops
            // with payload length 50 gives 10000 + 6000 = 16000 ms.
            maxMessageSentTimeoutMilliseconds += 120 * messagePayloadLength;
        }

        return maxMessageSentTimeoutMilliseconds;
    }

    /**
     * Byte size limit to use when chunking data payloads up into smaller packets.
     */
    public static int packetDataPayloadByteLimit() {
        // MESH devices carry one byte less per packet than other device types.
        return GTConnectionManager.getInstance().getDeviceType() == GTConnectionManager.GTDeviceType.MESH ? 235 : 236;
    }

    /**
     * Represents the maximum length of the GID.
     */
    public static int maxGIDLength() {
        return 14;
    }

    /**
     * The number of bytes of broadcast GIDs to use.
     */
    public static int broadcastGIDByteLength() {
        return 3;
    }

    /**
     * The number of bytes of unique private GIDs to use.
     */
    public static int privateGIDByteLength() {
        return 9;
    }

    /**
     * The maximum amount of time an OTA firmware update should take (in milliseconds).
     */
    public static long firmwareUpdateCommandTimeoutMilliseconds() {
        return 40_000l; // 40 seconds
    }

    /**
     * The longest it should ever take to reboot our device and reconnect after an OTA firmware update.
     */
    public static long firmwareRebootTimeoutMilliseconds() {
        return 300_000l; // 5 minutes
    }

    /**
     * Byte size limit to use when chunking firmware data payloads up into smaller packets.
     */
    public static int firmwarePacketDataPayloadByteLimit() {
        return 250;
    }

    /**
     * The maximum number of messages we allow to be sent in one minute.
     */
    public static int maxMessagesSentPerMinute() { return 5; }

    /**
     * The smallest size of a type-length-value parameter in bytes.
     */
    public static int minTlvSize() { return 3; }

    /**
     * Whether or not we should log BT encryption info.
     */
    public static boolean shouldLogEncryptionInfo() {
        return false;
    }

    /**
     * Whether or not we should store the Date/Time of all received data.
     */
    public static boolean isStoreDateTimeEnabled() {
        return true;
    }
}
