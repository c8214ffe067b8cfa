/*
 * Builds the GTCommand objects the SDK queues for the connected device. Each static factory fills
 * in a two-hex-digit command code with its positive and negative response codes (the code plus
 * 0x40 and plus 0xC0, e.g. 01 gives 41 and C1), an optional payload in rawData or TLV-encoded
 * messageData, log text, listeners and a queue priority from 0 to 3. Each factory calls
 * GTPacketBuilder.generatePackets only after the payload fields are set, because the packets are
 * built from the command as it stands at that moment. sendMessageWithHops holds most of the logic:
 * it picks plaintext or encryption from the receiver GID type, the stored keys or group secrets
 * and the device type, then fills the command's headers from the resulting EncryptionInfo.
 */
package com.taldera.sdk.commands;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.taldera.sdk.GTEventNotifier;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.TLVSection;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.encryption.EncryptionDataHandler;
import com.taldera.sdk.encryption.EncryptionInfo;
import com.taldera.sdk.encryption.GroupSecretManager;
import com.taldera.sdk.encryption.PublicKeyEntry;
import com.taldera.sdk.encryption.PublicKeyManager;
import com.taldera.sdk.encryption.SecurityManager;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.gids.GIDManager;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.interfaces.GTMessageDataListener;
import com.taldera.sdk.messages.GTLocationMessageData;
import com.taldera.sdk.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.messages.GTTextAndLocationMessageData;
import com.taldera.sdk.messages.GTTextOnlyMessageData;
import com.taldera.sdk.packets.GTPacketBuilder;
import com.taldera.sdk.responses.GTDataDeserializer;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.user.User;
import com.taldera.sdk.user.UserDataStore;
import com.taldera.sdk.utils.EndianUtils;
import com.taldera.sdk.utils.GTConfig;
import com.taldera.sdk.utils.PublicKeyHasher;
import com.taldera.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static factories and keeps no state between calls. Each call returns a new command,
 * except sendMessageWithHops, which can return null.
 */
class GTCommandBuilder {
    GTCommandBuilder() {
    }

    /**
     * Sends the GID as rawData, with a one-byte 0 passed to asDataWithType, unlike deleteGid,
     * which uses the no-argument form. The caller's listeners receive the outcome.
     */
    public static GTCommand setGid(GTGid gid, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = new GTCommand();
        command.rawData = gid.asDataWithType(new byte[]{0});
        command.commandCode = "01";
        command.positiveResponse = "41";
        command.negativeResponse = "C1";
        command.log = String.format(Locale.US, "SENDING SET GID: %d", gid.baseNumber);
        command.name = "SET GID";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = 3;
        return command;
    }

    /**
     * Carries no payload and no listeners, so the result is not reported back through this
     * command.
     */
    public static GTCommand resetTaldeRa() {
        GTCommand command = new GTCommand();
        command.commandCode = "0B";
        command.positiveResponse = "4B";
        command.negativeResponse = "CB";
        command.log = "RESETTING TALDERA";
        command.name = "RESETTING TALDERA";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 3;
        return command;
    }

    /**
     * Reads the personal public key at build time and wraps it in TLV tag 2 with an explicit
     * length. A key that changes later is not reflected in a command that is already built.
     */
    public static GTCommand setPublicKey() {
        byte[] myPublicKeyBytes = SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
        GTCommand command = new GTCommand();
        command.commandCode = "02";
        command.positiveResponse = "42";
        command.negativeResponse = "C2";
        command.log = "SETTING PUBLIC KEY";
        command.name = "SET PUBLIC KEY";
        command.messageData = TLVSection.createDataFromTLV(2, myPublicKeyBytes.length, myPublicKeyBytes);
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 3;
        return command;
    }

    /**
     * Uses the same priority, 2, as getMessage, and carries no payload or listeners.
     */
    public static GTCommand deleteLastMessage() {
        GTCommand command = new GTCommand();
        command.commandCode = "07";
        command.positiveResponse = "47";
        command.negativeResponse = "C7";
        command.log = "DELETE LAST MESSAGE";
        command.name = "DELETE LAST MESSAGE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 2;
        return command;
    }

    /**
     * Builds a payload of up to three TLVs: tag 8 holds the local time as text, tag 9 the Unix
     * time in seconds, and tag 10 the serialized emergency message when serialization succeeds.
     * Priority 0 matches the priority of normal message sends.
     */
    public static GTCommand storeDateTime(String emergencyText, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        Date date = new Date();
        // HH gives the hour on a 24-hour clock, and Locale.US keeps the digits ASCII for getBytes
        // below.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(date);
        // Milliseconds are divided down to whole seconds before the int cast, e.g. 5999 ms gives
        // 5. Tag 9 then encodes this int big-endian.
        int unixTime = (int) (date.getTime() / 1000);
        User currentUser = UserDataStore.getInstance().getCurrentUser();
        Location lastLocation = null;
        // This default name is used only when there is no current user. With a user, the user's
        // name is used even when no location is stored.
        String locationName = "Last Emergency Location";
        double latitude = 0.0d;
        double longitude = 0.0d;
        boolean isLocationValid = false;
        long timeMillis = 0;
        if (currentUser != null) {
            lastLocation = currentUser.getLastLocation();
            locationName = currentUser.getName() + "'s Last Emergency Location";
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                timeMillis = lastLocation.getTime();
                // A latitude or longitude of exactly 0.0 counts as no location, so the text-only
                // form is sent.
                isLocationValid = latitude != 0.0d && longitude != 0.0d;
            }
        }
        byte[] emergencyData = null;
        try {
            if (isLocationValid) {
                // The location time is converted from milliseconds to seconds in the same way as
                // unixTime.
                emergencyData = new GTTextAndLocationMessageData(emergencyText, new GTLocationMessageData(3, latitude, longitude, (int) (timeMillis / 1000), locationName)).serializeToBytes();
            } else {
                emergencyData = new GTTextOnlyMessageData(emergencyText).serializeToBytes();
            }
        } catch (Exception ex) {
            // A serialization failure leaves emergencyData null. Tag 10 is then left out below,
            // but the two time TLVs are still sent.
            Log.w("GTCommandBuilder", ex);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bytes.write(TLVSection.createDataFromTLV(8, dateString.getBytes()));
            bytes.write(TLVSection.createDataFromTLV(9, EndianUtils.integerToBigEndianBytes(unixTime)));
            if (emergencyData != null) {
                bytes.write(TLVSection.createDataFromTLV(10, emergencyData));
            }
        } catch (Exception ex) {
            // If a write fails, whatever bytes were already written are still used as messageData.
            Log.w("GTCommandBuilder", ex);
        }
        GTCommand command = new GTCommand();
        command.messageData = bytes.toByteArray();
        command.commandCode = "16";
        command.positiveResponse = "56";
        command.negativeResponse = "D6";
        command.log = "STORE DATE TIME";
        command.name = "STORE DATE TIME";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = 0;
        return command;
    }

    /**
     * Convenience entry point that uses the minimum hop count, allows resending with more hops,
     * and passes -1 as the resend ID, which keeps the queue priority at 0.
     */
    public static GTCommand sendMessage(byte[] messagePayload, GTGid receiverGID, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEncrypted) {
        return sendMessageWithHops(messagePayload, receiverGID, responseListener, errorListener, isEncrypted, GTConfig.MIN_HOP_COUNT, false, -1);
    }

    /**
     * Returns null only when an encrypted group send has no secret for a group the user has stored
     * and an errorListener is supplied, so callers must handle null. In other branches the payload
     * may be replaced (by fixed bytes or a key exchange request) and encryption may be dropped.
     */
    public static GTCommand sendMessageWithHops(byte[] messagePayload, GTGid receiverGID, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEncrypted, int hopLimit, boolean preventMoreHops, int resendId) {
        // Acts as the gate for encryption: wherever this ends up false, shouldEncrypt is forced to
        // false further down.
        boolean isSendingMyPublicKey;
        boolean shouldEncrypt = isEncrypted;
        PublicKeyEntry keyEntry = null;
        byte[] payload = messagePayload;
        // The command is constructed with the caller's original payload and flag. The bytes
        // actually sent are set later from encryptionInfo.
        GTSendMessageCommand command = new GTSendMessageCommand(messagePayload, receiverGID, responseListener, errorListener, isEncrypted);
        GTEventNotifier.getInstance().logEncryptionInfo("BUILDING SEND MESSAGE COMMAND");
        // The tag 6 header holds the receiver GID, encoded with the same one-byte 0 argument that
        // setGid uses.
        command.messageHeaderData = TLVSection.createDataFromTLV(6, receiverGID.asDataWithType(new byte[]{0}));
        byte[] keyHash = null;
        byte[] groupSecret = null;
        // Shout and emergency GIDs are never encrypted, because this branch leaves the gate false.
        if (receiverGID.type == GTDataTypes.GTGIDType.SHOUT_GID || receiverGID.type == GTDataTypes.GTGIDType.EMERGENCY_GID) {
            isSendingMyPublicKey = false;
        } else if (receiverGID.type == GTDataTypes.GTGIDType.ONE_TO_ONE_GID) {
            if (shouldEncrypt) {
                keyEntry = PublicKeyManager.getInstance().getPublicKeyEntry(receiverGID.baseNumber);
                // The hash is computed even when keyEntry is null. On V1 devices it may be
                // replaced by the empty hash; on other devices it is always replaced by the skip
                // hash.
                keyHash = PublicKeyHasher.hashPublicKey(receiverGID.baseNumber, keyEntry);
                if (GTConnectionManager.getInstance().getDeviceType() == GTConnectionManager.GTDeviceType.V1) {
                    if (keyEntry == null) {
                        // No known key for the receiver: send a fixed plaintext payload instead
                        payload = new byte[]{0, 1, 0};
                        isSendingMyPublicKey = false;
                        shouldEncrypt = false;
                    } else {
                        // The receiver has a key entry but does not yet hold our key. The empty
                        // hash is sent in that case, while the message is still encrypted.
                        if (!keyEntry.userHasMyPublicKey) {
                            keyHash = PublicKeyHasher.emptyHash();
                        }
                        isSendingMyPublicKey = true;
                    }
                } else {
                    // Non-V1 devices always send the skip hash for one-to-one messages, whether or
                    // not encryption survives.
                    keyHash = PublicKeyHasher.skipHash();
                    if (keyEntry == null || !keyEntry.userHasMyPublicKey) {
                        // Receiver lacks our key: send a key exchange request in plaintext
                        byte[] myPublicKey = SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
                        try {
                            payload = new GTMeshPublicKeyRequestMessageData(myPublicKey).serializeToBytes();
                            isSendingMyPublicKey = false;
                            shouldEncrypt = false;
                            // Marks the command so that its name is replaced near the end of this
                            // method.
                            command.setIsKeyExchangeRequest(true);
                        } catch (GTDataMissingException ex) {
                            Log.w("GTCommandBuilder", ex);
                            isSendingMyPublicKey = false;
                            shouldEncrypt = false;
                        }
                    } else {
                        isSendingMyPublicKey = true;
                    }
                }
            } else {
                // Unencrypted one-to-one sends still carry a hash TLV, set to the skip hash.
                keyHash = PublicKeyHasher.skipHash();
                isSendingMyPublicKey = false;
            }
            // Only one-to-one sends set pubKeyHash; every other GID type leaves it unset.
            command.pubKeyHash = TLVSection.createDataFromTLV(4, keyHash);
            String keyHashString = String.format("Key Hash: %s UserHasMyPublicKey: %s", Utils.bytesToHexString(keyHash), keyEntry == null ? "NULL" : keyEntry.userHasMyPublicKey);
            GTEventNotifier.getInstance().logEncryptionInfo(keyHashString);
        } else if (receiverGID.type == GTDataTypes.GTGIDType.GROUP_GID) {
            long groupGID = receiverGID.baseNumber;
            isSendingMyPublicKey = false;
            groupSecret = GroupSecretManager.getInstance().getSecretForGroup(groupGID);
            // The missing-secret error applies only to groups the user has stored. A null secret
            // for any other group falls through to the next check.
            if (groupSecret == null && UserDataStore.getInstance().hasGroupGID(groupGID)) {
                GTEventNotifier.getInstance().log("ERROR: Could not find Group Secret.");
                // Without an errorListener, or for an unencrypted send, the message goes out in
                // plaintext instead of failing.
                if (isEncrypted && errorListener != null) {
                    errorListener.onError(GTError.groupSecretNotFound());
                    return null;
                }
                isSendingMyPublicKey = false;
                shouldEncrypt = false;
                groupSecret = null;
                payload = messagePayload;
            } else if (!UserDataStore.getInstance().hasMulticastGroupGID(groupGID)) {
                isSendingMyPublicKey = true;
            }
        } else {
            isSendingMyPublicKey = false;
        }
        GTEventNotifier.getInstance().logEncryptionInfo("MY PUBLIC KEY: " + Utils.bytesToHexString(SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext())));
        GTEventNotifier.getInstance().logEncryptionInfo("RECEIVER PUBLIC KEY " + (keyEntry == null ? "NULL" : Utils.bytesToHexString(keyEntry.publicKey)));
        if (!isSendingMyPublicKey) {
            shouldEncrypt = false;
        }
        GTEventNotifier.getInstance().logEncryptionInfo(String.format("IS ENCRYPTED: %s", shouldEncrypt));
        EncryptionInfo encryptionInfo;
        if (shouldEncrypt) {
            if (receiverGID.type == GTDataTypes.GTGIDType.GROUP_GID) {
                encryptionInfo = EncryptionDataHandler.createGroupEncryptedMessagePayload(receiverGID.baseNumber, groupSecret, payload, resendId);
            } else if (receiverGID.type == GTDataTypes.GTGIDType.ONE_TO_ONE_GID) {
                // keyEntry is non-null here: in both device branches, the gate becomes true only
                // when a key entry was found.
                encryptionInfo = EncryptionDataHandler.createOneToOneEncryptedMessagePayload(TaldeRa.getContext(), keyEntry.publicKey, payload, receiverGID.baseNumber, resendId);
            } else {
                encryptionInfo = EncryptionDataHandler.createPlaintextMessagePayload(payload, receiverGID.baseNumber, resendId);
            }
        } else {
            encryptionInfo = EncryptionDataHandler.createPlaintextMessagePayload(payload, receiverGID.baseNumber, resendId);
        }
        // setHopCountMax is called only on MESH devices; on other device types this method leaves
        // the hop count untouched.
        if (GTConnectionManager.getInstance().getDeviceType() == GTConnectionManager.GTDeviceType.MESH) {
            // Shout, emergency and group messages default to 3 hops
            int adjustedHopLimit = GTConfig.MAX_HOP_COUNT;
            // With a super token, this GID uses the caller's hopLimit; without one, it is capped
            // at 1.
            if (receiverGID.baseNumber == 1111111111L) {
                adjustedHopLimit = TaldeRa.hasSuperToken() ? hopLimit : 1;
            } else if (!(receiverGID.baseNumber == 9999999999L || GIDManager.gidTypeForGID(receiverGID.baseNumber) == GTDataTypes.GTGIDType.GROUP_GID)) {
                adjustedHopLimit = hopLimit;
            }
            command.setHopCountMax(adjustedHopLimit);
        }
        // Stored on the command for later resend handling; sendMessage passes false.
        command.shouldNotResendWithMoreHops = preventMoreHops;
        // These values come from the EncryptionInfo built above and must be set before
        // generatePackets runs, since it builds the packets from the command.
        command.setPacketIdHash(encryptionInfo.calculatePacketIdHash());
        // The resend ID is read back from encryptionInfo rather than taken from the resendId
        // argument.
        command.setResendId(encryptionInfo.getResendId());
        command.setEncryptionInfoHeader(encryptionInfo.getEncryptionInfoHeader());
        command.messageData = encryptionInfo.getPayload();
        command.commandCode = "03";
        command.positiveResponse = "43";
        command.negativeResponse = "C3";
        command.log = String.format("SENDING MESSAGE TO: %s \n", receiverGID);
        command.name = String.format("SEND MESSAGE (RECEIVER:%s)", receiverGID);
        command.packets = GTPacketBuilder.generatePackets(command);
        // Message sends use the configured send timeout and are pausable; deleteGid is the only
        // other pausable command in this class.
        command.commandTimeoutAmount = GTConfig.sendMessageTimeout();
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.isPausable = true;
        command.queuePriority = 0;
        // A positive resendId raises the priority from 0 to 1; -1 or 0 leaves it at 0.
        if (resendId > 0) {
            command.queuePriority = 1;
        }
        if (command.isKeyExchangeRequest()) {
            // Replaces the generic name set above, so key exchange requests show up distinctly in
            // logs.
            command.name = String.format("SEND KEY EXCHANGE MESSAGE (RECEIVER:%s)", receiverGID);
        }
        return command;
    }

    /**
     * The response is passed to GTDataDeserializer together with the captured context and both
     * listeners, with the final flag set to false.
     */
    public static GTCommand getMessage(final Context context, final GTMessageDataListener messageDataListener, final GTCommandCenter.GTDeleteLastMessageListener deleteLastMessageListener) {
        GTCommand command = new GTCommand();
        command.commandCode = "06";
        command.positiveResponse = "46";
        command.negativeResponse = "C6";
        command.log = "SENDING GET MESSAGE";
        command.name = "GET MESSAGE";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 2;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                GTDataDeserializer.parseAndHandleGetMessageResponse(context, response, messageDataListener, deleteLastMessageListener, false);
            }
        };
        command.errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                // Let keep-alive polling fetch messages again after a failed get
                GTCommandCenter.getInstance().setShouldBlockKeepAliveGet(false);
            }
        };
        return command;
    }

    /**
     * Sends nine zero bytes when there is no current user; otherwise it sends the current user's
     * GID with its type.
     */
    public static GTCommand echo(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = new GTCommand();
        User currentUser = UserDataStore.getInstance().getCurrentUser();
        if (currentUser == null) {
            command.rawData = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        } else {
            command.rawData = GTGid.initWithBase(currentUser.getGID()).asDataWithType();
        }
        command.commandCode = "00";
        command.positiveResponse = "40";
        command.negativeResponse = "C0";
        command.log = "ECHO COMMAND";
        command.name = "ECHO COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = 3;
        return command;
    }

    /**
     * Uses the no-argument asDataWithType, unlike setGid. The command is pausable and reports
     * errors only, with no response listener.
     */
    public static GTCommand deleteGid(GTGid identifier, GTErrorListener errorListener) {
        GTCommand command = new GTCommand();
        command.rawData = identifier.asDataWithType();
        command.commandCode = "0D";
        command.positiveResponse = "4D";
        command.negativeResponse = "CD";
        command.log = "DELETE GID " + identifier.baseNumber;
        command.name = "DELETE GID";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.errorListener = errorListener;
        command.isPausable = true;
        command.queuePriority = 3;
        return command;
    }

    /**
     * No payload and no listeners, so the response is not routed back through this command.
     */
    public static GTCommand getSystemInfo() {
        GTCommand command = new GTCommand();
        command.commandCode = "04";
        command.positiveResponse = "44";
        command.negativeResponse = "C4";
        command.log = "SYSTEM INFO COMMAND";
        command.name = "SYSTEM INFO COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 3;
        return command;
    }

    public static GTCommand setEmergencyBeacon(boolean shouldBeOn, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = new GTCommand();
        // The on/off flag is written under TLV tag 11, the same tag that getEmergencyBeaconStatus
        // puts in its request.
        command.messageData = new TLVSection(11, shouldBeOn).toBytes();
        command.commandCode = "1C";
        command.positiveResponse = "5C";
        command.negativeResponse = "DC";
        command.log = "START/STOP EMERGENCY BEACON";
        command.name = "START/STOP EMERGENCY BEACON";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = 3;
        return command;
    }

    public static GTCommand getEmergencyBeaconStatus(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command = new GTCommand();
        // The request is TLV tag 12 whose one-byte value is 11, the tag under which
        // setEmergencyBeacon writes its flag.
        command.messageData = new TLVSection(12, EndianUtils.integerToBigEndianBytes(11, 1)).toBytes();
        command.commandCode = "1D";
        command.positiveResponse = "5D";
        command.negativeResponse = "DD";
        command.log = "GET EMERGENCY BEACON STATUS";
        command.name = "GET EMERGENCY BEACON STATUS";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.responseListener = responseListener;
        command.errorListener = errorListener;
        command.queuePriority = 3;
        return command;
    }

    public static GTCommand setGeoRegion(Place region) {
        GTCommand command = new GTCommand();
        // The region is sent as its enum ordinal in one byte under tag 31, so reordering or
        // inserting Place constants changes what the device receives; e.g. the third constant is
        // sent as 2.
        command.messageData = new TLVSection(31, EndianUtils.integerToBigEndianBytes(region.ordinal(), 1)).toBytes();
        command.commandCode = "21";
        command.positiveResponse = "61";
        command.negativeResponse = "E1";
        command.log = "SET GEO REGION COMMAND";
        command.name = "SET GEO REGOIN COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 3;
        return command;
    }

    /**
     * Takes no arguments and sets no listeners, so the region value is not returned through this
     * command.
     */
    public static GTCommand getGeoRegion() {
        GTCommand command = new GTCommand();
        command.commandCode = "22";
        command.positiveResponse = "62";
        command.negativeResponse = "E2";
        command.log = "GET GEO REGION COMMAND";
        command.name = "GET GEO REGION COMMAND";
        command.packets = GTPacketBuilder.generatePackets(command);
        command.queuePriority = 3;
        return command;
    }
}
