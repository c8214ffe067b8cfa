/*
 * Writes the text TLV, then the location's own TLVs, into one flat list, so the receiver finds
 * both in a single section map.
 */
package com.taldera.sdk.messages;

import com.taldera.sdk.exceptions.GTDataMissingException;

import java.io.ByteArrayOutputStream;

public class GTTextAndLocationMessageData extends GTMessageData {
    public final String text;
    public final GTLocationMessageData location;

    public GTTextAndLocationMessageData(String text, GTLocationMessageData location) {
        super(TEXT_AND_LOCATION);
        this.text = text;
        this.location = location;
    }

    @Override
    void writeFields(ByteArrayOutputStream data) throws GTDataMissingException {
        writeRequired(data, TEXT_TLV, "text", text);
        // Checked here by hand because the location is written through its own writeFields, not
        // through writeRequired.
        if (location == null) {
            throw new GTDataMissingException("location is missing");
        }
        location.writeFields(data);
    }
}
