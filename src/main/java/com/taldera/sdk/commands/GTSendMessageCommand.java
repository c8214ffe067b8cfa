/*
 * Holds one outgoing message and the values set on it after construction. getBody lays them out as
 * TLVs, and deliverResponse adds key-exchange bookkeeping before the response listener runs.
 * messageHeaderData, packetIdHash, encryptionInfoHeader and messageData must all be set before
 * getBody, since each is written without a null check.
 */
package com.taldera.sdk.commands;

import com.taldera.sdk.TLVSection;
import com.taldera.sdk.encryption.PublicKeyEntry;
import com.taldera.sdk.encryption.PublicKeyManager;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.interfaces.GTErrorListener;
import com.taldera.sdk.responses.GTResponse;
import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;

/**
 * Sends a message. Its body is a row of TLVs: the receiver header, the key hash when set, the hop
 * count when set, the packet id hash, the resend id, the encryption header and the payload.
 */
public class GTSendMessageCommand extends GTCommand {
    public static final int RECEIVER_TLV = 6;
    public static final int SENDER_TLV = 7;
    public static final int HOP_COUNT_TLV = 13;
    public static final int PACKET_ID_HASH_TLV = 14;
    public static final int RESEND_ID_TLV = 15;
    public static final int ENCRYPTION_HEADER_TLV = 16;
    public static final int PAYLOAD_TLV = 17;
    public final byte[] messagePayload;
    public final GTGid receiverGID;
    public final boolean isEncrypted;
    public byte[] messageHeaderData;
    public byte[] pubKeyHash;
    public boolean shouldNotResendWithMoreHops;
    /**
     * Only a positive answer to a request with this flag set marks the receiver's key entry.
     */
    private boolean isKeyExchangeRequest;
    /**
     * 0 leaves the hop count TLV out.
     */
    private int hopCountMax;
    private byte[] packetIdHash;
    /**
     * Written big-endian in the resend id TLV.
     */
    private int resendId;
    private byte[] encryptionInfoHeader;

    public GTSendMessageCommand(byte[] messagePayload, GTGid receiverGID, GTCommandResponseListener responseListener, GTErrorListener errorListener, boolean isEncrypted) {
        this.messagePayload = messagePayload;
        this.receiverGID = receiverGID;
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.isEncrypted = isEncrypted;
    }

    public boolean isKeyExchangeRequest() {
        return isKeyExchangeRequest;
    }

    public void setIsKeyExchangeRequest(boolean isKeyExchangeRequest) {
        this.isKeyExchangeRequest = isKeyExchangeRequest;
    }

    public void setHopCountMax(int hopCountMax) {
        this.hopCountMax = hopCountMax;
    }

    public void setPacketIdHash(byte[] packetIdHash) {
        this.packetIdHash = packetIdHash;
    }

    public void setResendId(int resendId) {
        this.resendId = resendId;
    }

    public void setEncryptionInfoHeader(byte[] encryptionInfoHeader) {
        this.encryptionInfoHeader = encryptionInfoHeader;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // messageHeaderData and pubKeyHash are written as given, with no type or length added
        // here.
        body.writeBytes(messageHeaderData);
        if (pubKeyHash != null) {
            body.writeBytes(pubKeyHash);
        }
        if (hopCountMax > 0) {
            // The hop count is one byte: a limit of 3 gives 0D 01 03.
            body.writeBytes(TLVSection.createDataFromTLV(HOP_COUNT_TLV, EndianUtils.integerToBigEndianBytes(hopCountMax, 1)));
        }
        body.writeBytes(TLVSection.createDataFromTLV(PACKET_ID_HASH_TLV, packetIdHash));
        body.writeBytes(TLVSection.createDataFromTLV(RESEND_ID_TLV, EndianUtils.integerToBigEndianBytes(resendId)));
        body.writeBytes(TLVSection.createDataFromTLV(ENCRYPTION_HEADER_TLV, encryptionInfoHeader));
        // The payload TLV takes messageData from GTCommand, so the payload must be placed there
        // before the body is built.
        body.writeBytes(TLVSection.createDataFromTLV(PAYLOAD_TLV, messageData));
        return body.toByteArray();
    }

    /**
     * Once the radio took a key exchange request, the receiver holds our public key.
     */
    @Override
    void deliverResponse(GTResponse response) {
        // The lookup uses the receiver's base number, so receiverGID must be non-null even when no
        // key exchange is under way.
        PublicKeyEntry keyEntry = PublicKeyManager.getInstance().getPublicKeyEntry(receiverGID.baseNumber);
        if (isKeyExchangeRequest && keyEntry != null && response.getResponseCode() == GTDataTypes.GTCommandResponseCode.POSITIVE) {
            keyEntry.userHasMyPublicKey = true;
        }
        // The key state is updated before the listener runs, so the listener already sees
        // userHasMyPublicKey set.
        super.deliverResponse(response);
    }
}
