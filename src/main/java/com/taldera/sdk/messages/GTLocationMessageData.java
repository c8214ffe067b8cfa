/*
 * Writes a location as five TLVs (type, latitude, longitude, time and name) and reads them back
 * from a parsed section map. The text-and-location message reuses both paths, so its location
 * fields share one TLV list with its text.
 */
package com.taldera.sdk.messages;

import com.taldera.sdk.TLVSection;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.utils.EndianUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A location; its time is in seconds since the epoch.
 */
public class GTLocationMessageData extends GTMessageData {
    public final int locationType;
    public final double latitude;
    public final double longitude;
    public final int time;
    public final String name;

    public GTLocationMessageData(int locationType, double latitude, double longitude, int time, String name) {
        super(LOCATION);
        this.locationType = locationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.name = name;
    }

    static GTLocationMessageData fromSections(Map<Integer, byte[]> sections) {
        // Every section except the name must be present. A missing one throws
        // NullPointerException, and a value that is too short throws BufferUnderflowException. The
        // type byte is read signed, so 0xFF comes back as -1.
        return new GTLocationMessageData(sections.get(LOCATION_TYPE_TLV)[0],
                ByteBuffer.wrap(sections.get(LATITUDE_TLV)).getDouble(),
                ByteBuffer.wrap(sections.get(LONGITUDE_TLV)).getDouble(),
                ByteBuffer.wrap(sections.get(LOCATION_TIME_TLV)).getInt(),
                text(sections, LOCATION_NAME_TLV));
    }

    @Override
    void writeFields(ByteArrayOutputStream data) throws GTDataMissingException {
        // Only the lowest byte of locationType is written, so a value above 255 doesn't survive a
        // round trip.
        data.writeBytes(TLVSection.createDataFromTLV(LOCATION_TYPE_TLV, EndianUtils.integerToBigEndianBytes(locationType, 1)));
        data.writeBytes(TLVSection.createDataFromTLV(LATITUDE_TLV, ByteBuffer.allocate(8).putDouble(latitude).array()));
        data.writeBytes(TLVSection.createDataFromTLV(LONGITUDE_TLV, ByteBuffer.allocate(8).putDouble(longitude).array()));
        data.writeBytes(TLVSection.createDataFromTLV(LOCATION_TIME_TLV, EndianUtils.integerToBigEndianBytes(time)));
        writeRequired(data, LOCATION_NAME_TLV, "location name", name);
    }
}
