/*
 * Builds and reads type-length-value byte runs: a section becomes its type byte, its length byte
 * and the value, and parse walks such runs back into an ordered map.
 */
package com.taldera.sdk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A type-length-value parameter: one type byte, one length byte, then the value.
 */
public class TLVSection {
    public final int type;
    public final byte[] value;

    public TLVSection(int type, boolean value) {
        this(type, new byte[]{(byte) (value ? 1 : 0)});
    }

    public TLVSection(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public byte[] toBytes() {
        return createDataFromTLV(type, value);
    }

    public static byte[] createDataFromTLV(int type, byte[] value) {
        return createDataFromTLV(type, value.length, value);
    }

    /**
     * Only the first length bytes of value are copied, so value must hold at least that many; type
     * and length keep only their low eight bits, so the length byte can describe 0 to 255 bytes.
     */
    public static byte[] createDataFromTLV(int type, int length, byte[] value) {
        byte[] data = new byte[2 + length];
        data[0] = (byte) type;
        data[1] = (byte) length;
        System.arraycopy(value, 0, data, 2, length);
        return data;
    }

    /**
     * Reads consecutive TLVs into a map from type to value.
     */
    public static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> sections = new LinkedHashMap<>();
        int offset = 0;
        // Stops when fewer than two bytes remain for a header; e.g. 06 02 AA BB 07 00 gives {6: AA
        // BB, 7: empty}, and a repeated type replaces the earlier value while keeping its first
        // position.
        while (offset + 2 <= data.length) {
            int length = data[offset + 1] & 0xFF;
            sections.put(data[offset] & 0xFF, Arrays.copyOfRange(data, offset + 2, offset + 2 + length));
            offset += 2 + length;
        }
        return sections;
    }
}
