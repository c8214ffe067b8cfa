/*
 * Builds 2-byte key hashes: hash16 over the GID's 8 big-endian bytes followed by the key, or the
 * fixed empty and skip values.
 */
package com.taldera.sdk.utils;

import com.taldera.sdk.encryption.PublicKeyEntry;

import java.nio.ByteBuffer;

public class PublicKeyHasher {

    private PublicKeyHasher() {
        // hide constructor
    }

    public static byte[] hashPublicKey(long gid, PublicKeyEntry keyEntry) {
        // A user with no entry gets the same value as emptyHash.
        if (keyEntry == null) {
            return emptyHash();
        }
        return HashUtils.hash16(ByteBuffer.allocate(8 + keyEntry.publicKey.length).putLong(gid).put(keyEntry.publicKey).array());
    }

    /**
     * The hash of no data: the receiver does not hold our key.
     */
    public static byte[] emptyHash() {
        return HashUtils.hash16(new byte[0]);
    }

    /**
     * Tells the radio not to check the key hash.
     */
    public static byte[] skipHash() {
        return new byte[]{(byte) 0xFF, (byte) 0xFF};
    }
}
