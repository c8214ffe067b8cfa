/*
 * Loads the personal EC key pair from private SharedPreferences, or on first use generates a
 * secp256r1 pair and saves both halves as Base64 strings. personalKeyPair is synchronized on the
 * class, so two first calls run one after the other and the second reads what the first saved.
 * dataForPersonalPublicKey goes through it on every call, decoding the stored strings again each
 * time. Key errors surface as IllegalStateException rather than a checked exception.
 */
package com.taldera.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The personal EC P-256 key pair, made once and kept in the app's SharedPreferences.
 */
public class SecurityManager {
    private static final String PREFERENCES_NAME = "com.taldera.sdk.security";
    private static final String PUBLIC_KEY = "personal_public_key";
    private static final String PRIVATE_KEY = "personal_private_key";

    private SecurityManager() {
        // hide constructor
    }

    /**
     * The personal public key, X.509 encoded.
     */
    public static byte[] dataForPersonalPublicKey(Context context) {
        return personalKeyPair(context).getPublic().getEncoded();
    }

    static synchronized KeyPair personalKeyPair(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null for either string means no usable pair is stored, so a pair missing one half is
        // regenerated whole and both halves are overwritten.
        String publicKey = preferences.getString(PUBLIC_KEY, null);
        String privateKey = preferences.getString(PRIVATE_KEY, null);
        try {
            if (publicKey == null || privateKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair keyPair = generator.generateKeyPair();
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next call already reads these strings.
                preferences.edit()
                        .putString(PUBLIC_KEY, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()))
                        .putString(PRIVATE_KEY, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
                        .apply();
                return keyPair;
            }
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            // The public half is read back as X.509 and the private half as PKCS#8, the formats
            // getEncoded produced when they were saved.
            return new KeyPair(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Could not load the personal key pair", ex);
        }
    }
}
