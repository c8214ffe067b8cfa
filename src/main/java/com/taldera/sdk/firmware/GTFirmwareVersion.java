/*
 * A value type. equals compares all three parts and hashCode hashes the dotted string, so equal
 * versions always give equal hashes.
 */
package com.taldera.sdk.firmware;

import java.util.Locale;

/**
 * A firmware version, sent to and read from the radio as three bytes: major, minor, build.
 */
public class GTFirmwareVersion {
    public final int major;
    public final int minor;
    public final int build;

    public GTFirmwareVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    public static GTFirmwareVersion fromBytes(byte[] bytes) {
        // Masking with 0xFF reads each byte as 0 to 255, so a build byte of 0xC8 becomes 200, not
        // -56. The array must hold at least three bytes.
        return new GTFirmwareVersion(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
    }

    public byte[] toBytes() {
        // The casts keep only the low 8 bits, so a part above 255 wraps; 256 is sent as 0.
        return new byte[]{(byte) major, (byte) minor, (byte) build};
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GTFirmwareVersion)) {
            return false;
        }
        GTFirmwareVersion version = (GTFirmwareVersion) other;
        return major == version.major && minor == version.minor && build == version.build;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d.%d.%d", major, minor, build);
    }
}
