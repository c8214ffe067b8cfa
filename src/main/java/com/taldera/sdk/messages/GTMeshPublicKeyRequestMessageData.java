/*
 * Carries the sender's public key as one TLV; when GTDataDeserializer receives it, the key is
 * stored under the sender's GID.
 */
package com.taldera.sdk.messages;

import com.taldera.sdk.exceptions.GTDataMissingException;

import java.io.ByteArrayOutputStream;

/**
 * Asks the receiver to store the sender's public key, which it carries.
 */
public class GTMeshPublicKeyRequestMessageData extends GTMessageData {
    public final byte[] publicKey;

    public GTMeshPublicKeyRequestMessageData(byte[] publicKey) {
        super(MESH_PUBLIC_KEY_REQUEST);
        this.publicKey = publicKey;
    }

    @Override
    void writeFields(ByteArrayOutputStream data) throws GTDataMissingException {
        // A null key stops serialization with GTDataMissingException.
        writeRequired(data, PUBLIC_KEY_TLV, "public key", publicKey);
    }
}
