/*
 * Base of the message types. serializeToBytes writes the message-type TLV, then lets the subclass
 * append its fields. fromBytes parses the TLVs and picks the subclass from the type byte. Field
 * TLV numbers are shared by all subclasses, which lets the text-and-location message carry its
 * text and its location fields side by side.
 */
package com.taldera.sdk.messages;

import com.taldera.sdk.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The data of a message, serialized as TLVs: first the message type, then its fields.
 */
public abstract class GTMessageData {
    /**
     * These numbers are written into the data, so changing one makes data written earlier read
     * back wrongly.
     */
    static final int MESSAGE_TYPE_TLV = 0;
    static final int TEXT_TLV = 1;
    static final int LOCATION_TYPE_TLV = 2;
    static final int LATITUDE_TLV = 3;
    static final int LONGITUDE_TLV = 4;
    static final int LOCATION_TIME_TLV = 5;
    static final int LOCATION_NAME_TLV = 6;
    static final int PUBLIC_KEY_TLV = 7;
    static final int TEXT_ONLY = 1;
    static final int LOCATION = 2;
    static final int TEXT_AND_LOCATION = 3;
    static final int MESH_PUBLIC_KEY_REQUEST = 4;

    private final int messageType;

    GTMessageData(int messageType) {
        this.messageType = messageType;
    }

    abstract void writeFields(ByteArrayOutputStream data) throws GTDataMissingException;

    public byte[] serializeToBytes() throws GTDataMissingException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(TLVSection.createDataFromTLV(MESSAGE_TYPE_TLV, new byte[]{(byte) messageType}));
        writeFields(data);
        return data.toByteArray();
    }

    static void writeRequired(ByteArrayOutputStream data, int type, String name, Object value) throws GTDataMissingException {
        if (value == null) {
            throw new GTDataMissingException(name + " is missing");
        }
        // Strings are written as UTF-8. Any other non-null value is cast to byte[], so a value of
        // another type throws ClassCastException.
        byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
        data.writeBytes(TLVSection.createDataFromTLV(type, bytes));
    }

    static String text(Map<Integer, byte[]> sections, int type) {
        byte[] value = sections.get(type);
        // An absent section gives null, not an empty string.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads serialized message data back; null when its message type is unknown.
     */
    public static GTMessageData fromBytes(byte[] data) {
        Map<Integer, byte[]> sections = TLVSection.parse(data);
        byte[] messageType = sections.get(MESSAGE_TYPE_TLV);
        // Only the first byte of the type section is read. A missing section maps to -1, which
        // falls through to default and returns null.
        switch (messageType == null ? -1 : messageType[0]) {
            case TEXT_ONLY:
                return new GTTextOnlyMessageData(text(sections, TEXT_TLV));
            case LOCATION:
                return GTLocationMessageData.fromSections(sections);
            case TEXT_AND_LOCATION:
                // The text and the location are both read from the same section map.
                return new GTTextAndLocationMessageData(text(sections, TEXT_TLV), GTLocationMessageData.fromSections(sections));
            case MESH_PUBLIC_KEY_REQUEST:
                return new GTMeshPublicKeyRequestMessageData(sections.get(PUBLIC_KEY_TLV));
            default:
                return null;
        }
    }
}
