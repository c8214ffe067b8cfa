/*
 * Reads the firmware version from TLV 1 of a system-info answer, once, in the constructor. A
 * missing section throws NullPointerException.
 */
package com.taldera.sdk.responses;

import com.taldera.sdk.TLVSection;
import com.taldera.sdk.firmware.GTFirmwareVersion;

public class SystemInfoResponseData {
    public static final int FIRMWARE_VERSION_TLV = 1;
    private final GTFirmwareVersion firmwareVersion;

    public SystemInfoResponseData(GTResponse response) {
        firmwareVersion = GTFirmwareVersion.fromBytes(TLVSection.parse(response.getBody()).get(FIRMWARE_VERSION_TLV));
    }

    public GTFirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }
}
