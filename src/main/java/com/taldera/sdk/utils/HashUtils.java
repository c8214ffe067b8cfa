/*
 * Hashes a byte array to two bytes: each unsigned byte is added to a seeded linear congruential
 * state, which is XORed into an accumulator, then folded to 16 bits.
 */
package com.taldera.sdk.utils;

/**
 * Used for hashing data
 */
public class HashUtils {

    private HashUtils() {
        // hide constructor
    }

    public static byte[] hash16(byte[] data) {
        long seed = 0xaa;
        int hash = 0x0;
        for (int i = 0; i < data.length; i++) {
            long d = data[i];
            // Maps signed bytes to 0..255; for example, -1 becomes 255.
            if (data[i] < 0) {
                d = data[i] + 256;
            }

            seed = seed + d;
            seed = 0x0ffffffffL & (seed * 48271 + 1);
            if (seed >= 0x100000000L) {
                seed -= 0x100000000L;
            }
            seed = 0x0ffffffffL & (seed % 0x7FFFFFFFL);
            hash = (int) (hash ^ seed);
        }

        // XORs the high and low 16-bit halves of the accumulator.
        long hashCode = ((hash & 0xffff0000L) >> 16) ^ (hash & 0xffffL);
        return EndianUtils.shortToBigEndianBytes((short) hashCode);
    }
}
