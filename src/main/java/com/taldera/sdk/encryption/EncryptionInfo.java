/*
 * Bundles an outgoing payload with its encryption header, receiver GID and resend id, and derives
 * the packet id hash from the receiver and the resend id.
 */
package com.taldera.sdk.encryption;

import com.taldera.sdk.utils.HashUtils;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * A payload as it goes out, the header that tells how to read it, and its resend id.
 */
public class EncryptionInfo {
    private static final SecureRandom random = new SecureRandom();
    private final byte[] payload;
    private final byte[] encryptionInfoHeader;
    private final long receiverGID;
    private final int resendId;

    /**
     * A resend id of -1 is replaced by 1 + nextInt(Integer.MAX_VALUE - 1), which lies between 1
     * and MAX_VALUE - 1 and so is never -1 or 0.
     */
    EncryptionInfo(byte[] payload, byte[] encryptionInfoHeader, long receiverGID, int resendId) {
        this.payload = payload;
        this.encryptionInfoHeader = encryptionInfoHeader;
        this.receiverGID = receiverGID;
        // -1 marks a new message, which gets a new id
        this.resendId = resendId == -1 ? 1 + random.nextInt(Integer.MAX_VALUE - 1) : resendId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] getEncryptionInfoHeader() {
        return encryptionInfoHeader;
    }

    public int getResendId() {
        return resendId;
    }

    /**
     * Depends on the receiver and the resend id only, so a resend keeps it.
     */
    public byte[] calculatePacketIdHash() {
        // The hash input is 12 bytes: the GID as 8 big-endian bytes, then the resend id as 4.
        return HashUtils.hash16(ByteBuffer.allocate(12).putLong(receiverGID).putInt(resendId).array());
    }
}
