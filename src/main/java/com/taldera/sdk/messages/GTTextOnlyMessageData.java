package com.taldera.sdk.messages;

import com.taldera.sdk.exceptions.GTDataMissingException;

import java.io.ByteArrayOutputStream;

public class GTTextOnlyMessageData extends GTMessageData {
    public final String text;

    public GTTextOnlyMessageData(String text) {
        this.text = text;
    }

    @Override
    int messageType() {
        return TEXT_ONLY;
    }

    @Override
    void writeFields(ByteArrayOutputStream data) throws GTDataMissingException {
        writeRequired(data, TEXT_TLV, "text", text);
    }
}
