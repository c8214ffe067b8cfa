/*
 * Immutable pair of a response code and a body; toString prints the code and the body in hex, for
 * example "POSITIVE 0A0B".
 */
package com.taldera.sdk.responses;

import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.utils.Utils;

/**
 * The radio's answer to a command: positive or negative, and the body that it carries.
 */
public class GTResponse {
    private final GTDataTypes.GTCommandResponseCode responseCode;
    private final byte[] body;

    public GTResponse(GTDataTypes.GTCommandResponseCode responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public GTDataTypes.GTCommandResponseCode getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        // Returns the array itself, not a copy, so callers share it.
        return body;
    }

    @Override
    public String toString() {
        return responseCode + " " + Utils.bytesToHexString(body);
    }
}
