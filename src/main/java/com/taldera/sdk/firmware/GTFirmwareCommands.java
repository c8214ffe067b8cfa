/*
 * Builds the four commands of a firmware transfer: init, data, finalize and abort. Each has a
 * command code and the codes of its positive and negative answers, and the shown codes follow one
 * pattern, command 3x answered by 7x or Fx. All of them share the firmware timeout and queue
 * priority 3. Each is split into packets when it is made.
 */
package com.taldera.sdk.firmware;

import com.taldera.sdk.commands.GTCommand;
import com.taldera.sdk.packets.GTPacketBuilder;
import com.taldera.sdk.utils.GTConfig;

import java.nio.ByteBuffer;

/**
 * The commands of an over-the-air firmware update.
 */
public class GTFirmwareCommands {

    private GTFirmwareCommands() {
        // hide constructor
    }

    public static GTCommand createInitCommand(int chunkCount, int byteCount) {
        // The body is 8 bytes, the chunk count and then the byte count, each a 4-byte big-endian
        // int. For example, 10 chunks and 2560 bytes give 00 00 00 0A 00 00 0A 00.
        return create("30", "70", "F0", "FIRMWARE INIT", ByteBuffer.allocate(8).putInt(chunkCount).putInt(byteCount).array());
    }

    public static GTCommand createWriteCommand(byte[] chunk) {
        return create("31", "71", "F1", "FIRMWARE DATA", chunk);
    }

    public static GTCommand createFinalizeCommand(GTFirmwareVersion firmwareVersion) {
        return create("32", "72", "F2", "FIRMWARE FINALIZE " + firmwareVersion, firmwareVersion.toBytes());
    }

    public static GTCommand createAbortCommand(GTFirmwareVersion firmwareVersion) {
        return create("33", "73", "F3", "FIRMWARE ABORT " + firmwareVersion, firmwareVersion.toBytes());
    }

    private static GTCommand create(String commandCode, String positiveResponse, String negativeResponse, String name, byte[] rawData) {
        GTCommand command = new GTCommand();
        command.rawData = rawData;
        command.commandCode = commandCode;
        command.positiveResponse = positiveResponse;
        command.negativeResponse = negativeResponse;
        command.log = name;
        command.name = name;
        // commandCode must be set before this line, because the packet header byte is parsed from
        // it here.
        command.packets = GTPacketBuilder.generatePackets(command);
        command.commandTimeoutAmount = GTConfig.firmwareUpdateCommandTimeoutMilliseconds();
        command.queuePriority = 3;
        return command;
    }
}
