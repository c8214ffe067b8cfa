/*
 * Checked exception carrying only a message; FirmwareSource raises it when the file can't be read.
 */
package com.taldera.sdk.exceptions;

/**
 * Thrown when a firmware file can't be read or is not a valid firmware image.
 */
public class GTFirmwareFileDataException extends Exception {
    public GTFirmwareFileDataException(String message) {
        super(message);
    }
}
