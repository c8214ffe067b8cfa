/*
 * Wraps a GID number with the type that GIDManager derives for it, and writes both as bytes for
 * the radio.
 */
package com.taldera.sdk.gids;

import com.taldera.sdk.types.GTDataTypes;

import java.nio.ByteBuffer;

public class GTGid {
    public long baseNumber;
    public GTDataTypes.GTGIDType type;

    public static GTGid initWithBase(long baseNumber) {
        GTGid gid = new GTGid();
        gid.baseNumber = baseNumber;
        // The type is fixed here; setting baseNumber directly later doesn't update it.
        gid.type = GIDManager.gidTypeForGID(baseNumber);
        return gid;
    }

    /**
     * One type byte, then the base number as 8 big-endian bytes.
     */
    public byte[] asDataWithType() {
        return asDataWithType(new byte[]{(byte) type.ordinal()});
    }

    public byte[] asDataWithType(byte[] typeBytes) {
        // For example, a type prefix of 00 and base 5551234 give 9 bytes: 00, then 00 00 00 00 00
        // 54 B4 82.
        return ByteBuffer.allocate(typeBytes.length + 8).put(typeBytes).putLong(baseNumber).array();
    }

    @Override
    public String toString() {
        return Long.toString(baseNumber);
    }
}
