/*
 * Turns a payload into an EncryptionInfo for sending and reverses it on receipt, choosing
 * plaintext, group or one-to-one mode by the first header byte. Group mode keys AES with the group
 * secret from GroupSecretManager. One-to-one mode keys it with an ECDH secret from this device's
 * key pair and the other side's public key, which is why the sender's key travels in the header.
 * Every crypto failure is turned into IllegalStateException, which decryption catches and
 * encryption lets through.
 */
package com.taldera.sdk.encryption;

import android.content.Context;

import com.taldera.sdk.GTEventNotifier;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts payloads with AES-GCM and a fresh IV. The header is PLAINTEXT; ONE_TO_ONE, the sender's
 * public key (for ECDH) and the IV; or GROUP, keyed by the group secret, and the IV.
 */
public class EncryptionDataHandler {
    public static final byte PLAINTEXT = 0;
    public static final byte ONE_TO_ONE = 1;
    public static final byte GROUP = 2;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    private EncryptionDataHandler() {
        // hide constructor
    }

    public static EncryptionInfo createPlaintextMessagePayload(byte[] payload, long receiverGID, int resendId) {
        return new EncryptionInfo(payload, new byte[]{PLAINTEXT}, receiverGID, resendId);
    }

    public static EncryptionInfo createGroupEncryptedMessagePayload(long groupGID, byte[] groupSecret, byte[] payload, int resendId) {
        byte[] iv = newIv();
        // The group header is 13 bytes: the type, then the IV.
        byte[] header = ByteBuffer.allocate(1 + IV_LENGTH).put(GROUP).put(iv).array();
        return new EncryptionInfo(aes(Cipher.ENCRYPT_MODE, groupSecret, iv, payload), header, groupGID, resendId);
    }

    public static EncryptionInfo createOneToOneEncryptedMessagePayload(Context context, byte[] receiverPublicKey, byte[] payload, long receiverGID, int resendId) {
        byte[] iv = newIv();
        byte[] myPublicKey = SecurityManager.dataForPersonalPublicKey(context);
        // Putting the IV last lets the reader find it by position whatever the key length; the
        // public key is whatever lies between byte 0 and the IV.
        byte[] header = ByteBuffer.allocate(1 + myPublicKey.length + IV_LENGTH).put(ONE_TO_ONE).put(myPublicKey).put(iv).array();
        return new EncryptionInfo(aes(Cipher.ENCRYPT_MODE, sharedKey(context, receiverPublicKey), iv, payload), header, receiverGID, resendId);
    }

    /**
     * The plain payload of a received message, or null when it can't be decrypted.
     */
    public static byte[] decryptMessagePayload(Context context, long receiverGID, byte[] header, byte[] payload) {
        // A missing or empty header is read as plaintext too, and the payload is returned as
        // given.
        if (header == null || header.length == 0 || header[0] == PLAINTEXT) {
            return payload;
        }
        byte[] iv = Arrays.copyOfRange(header, header.length - IV_LENGTH, header.length);
        try {
            if (header[0] == GROUP) {
                byte[] groupSecret = GroupSecretManager.getInstance().getSecretForGroup(receiverGID);
                // With no stored secret for the group, null is returned without trying to decrypt.
                return groupSecret == null ? null : aes(Cipher.DECRYPT_MODE, groupSecret, iv, payload);
            }
            byte[] senderPublicKey = Arrays.copyOfRange(header, 1, header.length - IV_LENGTH);
            return aes(Cipher.DECRYPT_MODE, sharedKey(context, senderPublicKey), iv, payload);
        } catch (IllegalStateException ex) {
            GTEventNotifier.getInstance().log("COULD NOT DECRYPT MESSAGE: " + ex.getCause());
            return null;
        }
    }

    private static byte[] newIv() {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    private static byte[] sharedKey(Context context, byte[] otherPublicKey) {
        try {
            // The other key must be X.509-encoded EC; ECDH with this device's private key gives
            // both sides the same secret.
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(otherPublicKey));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(SecurityManager.personalKeyPair(context).getPrivate());
            agreement.doPhase(publicKey, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * AES-GCM with the SHA-256 of the key material as key.
     */
    private static byte[] aes(int mode, byte[] keyMaterial, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Hashing turns key material of any length into a 32-byte AES-256 key. The 128-bit tag
            // makes the ciphertext 16 bytes longer than the plaintext, and decryption fails if the
            // tag doesn't match.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(keyMaterial);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
