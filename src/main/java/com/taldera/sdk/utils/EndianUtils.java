/*
 * Turns ints and shorts into big-endian byte arrays through ByteBuffer, whose default byte order
 * is big-endian.
 */
package com.taldera.sdk.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EndianUtils {

    private EndianUtils() {
        // hide constructor
    }

    public static byte[] integerToBigEndianBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * The lowest size bytes of the value, most significant first.
     */
    public static byte[] integerToBigEndianBytes(int value, int size) {
        byte[] bytes = integerToBigEndianBytes(value);
        // For example, 258 with size 2 gives 01 02. A size above 4 makes the start index negative
        // and throws.
        return Arrays.copyOfRange(bytes, bytes.length - size, bytes.length);
    }

    public static byte[] shortToBigEndianBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }
}
