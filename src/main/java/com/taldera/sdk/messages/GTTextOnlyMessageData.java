/*
 * One UTF-8 text TLV after the type TLV; null text fails serialization with
 * GTDataMissingException.
 */
package com.taldera.sdk.messages;

import com.taldera.sdk.exceptions.GTDataMissingException;

import java.io.ByteArrayOutputStream;

public class GTTextOnlyMessageData extends GTMessageData {
    public final String text;

    public GTTextOnlyMessageData(String text) {
        super(TEXT_ONLY);
        this.text = text;
    }

    @Override
    void writeFields(ByteArrayOutputStream data) throws GTDataMissingException {
        writeRequired(data, TEXT_TLV, "text", text);
    }
}
