/*
 * Pairs a firmware file with its version. The file is read only when getFirmwareData is called,
 * and again on every call, so a file changed in between gives new bytes.
 */
package com.taldera.sdk.firmware;

import com.taldera.sdk.exceptions.GTFirmwareFileDataException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A firmware file and the version that it holds.
 */
public class FirmwareSource {
    private final File firmwareFile;
    private final GTFirmwareVersion firmwareVersion;

    public FirmwareSource(File firmwareFile, GTFirmwareVersion firmwareVersion) {
        this.firmwareFile = firmwareFile;
        this.firmwareVersion = firmwareVersion;
    }

    public GTFirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    public byte[] getFirmwareData() throws GTFirmwareFileDataException {
        try {
            // Reads the whole file into memory at once. The IOException's text goes into the new
            // message, not in as its cause.
            return Files.readAllBytes(firmwareFile.toPath());
        } catch (IOException ex) {
            throw new GTFirmwareFileDataException("Could not read firmware file " + firmwareFile + ": " + ex);
        }
    }
}
