/*
 * Checks GTPacketBuilder's packet layout: a code, index and count header, a chunk of the command
 * body, and a hash that chunkOf verifies.
 */
package com.taldera.sdk.packets;

import static org.junit.Assert.*;

import com.taldera.sdk.commands.GTCommand;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class ProtocolRulesTest {

    @Test
    public void packetsCarryCodeIndexCountChunkAndTheHashOfTheirBytes() {
        GTCommand command = new GTCommand();
        command.commandCode = "1C";
        command.rawData = new byte[300];
        command.messageData = new byte[200];
        // A nonzero last byte, so trimmed or padded trailing data would fail the body comparison.
        command.messageData[199] = 7;
        List<byte[]> packets = GTPacketBuilder.generatePackets(command);
        assertEquals(3, packets.size());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            assertArrayEquals(new byte[]{0x1C, (byte) i, 3}, Arrays.copyOf(packets.get(i), 3));
            body.writeBytes(GTPacketBuilder.chunkOf(packets.get(i)));
        }
        // The chunks, joined in order, rebuild the body exactly.
        assertArrayEquals(command.getBody(), body.toByteArray());
        // Changing one byte breaks the hash, so chunkOf gives null instead of data.
        packets.get(2)[4] ^= 1;
        assertNull(GTPacketBuilder.chunkOf(packets.get(2)));

        // an empty body is one packet; its hash16 is that of the bytes [0x1C, 0, 1]
        command.rawData = null;
        command.messageData = null;
        assertArrayEquals(new byte[]{0x1C, 0, 1, (byte) 0xDF, 0x25}, GTPacketBuilder.generatePackets(command).get(0));
    }
}
