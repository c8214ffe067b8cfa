/*
 * Pairs a user's public key bytes with a mutable flag, which the constructor leaves false.
 */
package com.taldera.sdk.encryption;

/**
 * A user's public key, and whether that user holds our public key.
 */
public class PublicKeyEntry {
    public byte[] publicKey;
    public boolean userHasMyPublicKey;

    public PublicKeyEntry(byte[] publicKey) {
        this.publicKey = publicKey;
    }
}
