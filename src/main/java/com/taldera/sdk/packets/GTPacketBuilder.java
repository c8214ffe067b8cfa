/*
 * Splits a command's body into chunks of the configured payload size and wraps each chunk as a
 * packet. chunkOf reverses this for a single packet after checking its hash. The index and count
 * each get a single byte.
 */
package com.taldera.sdk.packets;

import com.taldera.sdk.commands.GTCommand;
import com.taldera.sdk.utils.GTConfig;
import com.taldera.sdk.utils.HashUtils;
import com.taldera.sdk.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames a command's body as packets: [command code][index][count][chunk][hash16 of the bytes
 * before it]. The radio answers in the same framing, with its response code first.
 */
public class GTPacketBuilder {
    private static final int HEADER_LENGTH = 3;
    private static final int HASH_LENGTH = 2;

    private GTPacketBuilder() {
        // hide constructor
    }

    public static List<byte[]> generatePackets(GTCommand command) {
        byte[][] chunks = Utils.splitDataIntoChunks(command.getBody(), GTConfig.packetDataPayloadByteLimit());
        // An empty body still yields one packet with an empty chunk, so a command without data is
        // still sent.
        if (chunks.length == 0) {
            chunks = new byte[][]{new byte[0]};
        }
        List<byte[]> packets = new ArrayList<>(chunks.length);
        for (int i = 0; i < chunks.length; i++) {
            // The code is parsed as hex, so "30" becomes 0x30. The index and count are cast to a
            // byte, so more than 255 chunks would wrap.
            byte[] content = ByteBuffer.allocate(HEADER_LENGTH + chunks[i].length)
                    .put((byte) Integer.parseInt(command.commandCode, 16))
                    .put((byte) i)
                    .put((byte) chunks.length)
                    .put(chunks[i])
                    .array();
            // For example, a 4-byte chunk gives a 9-byte packet: 3 header bytes, 4 data bytes and
            // 2 hash bytes.
            packets.add(ByteBuffer.allocate(content.length + HASH_LENGTH).put(content).put(HashUtils.hash16(content)).array());
        }
        return packets;
    }

    /**
     * The chunk that a packet carries, or null when the packet fails its hash check.
     */
    public static byte[] chunkOf(byte[] packet) {
        // Fewer than 5 bytes can't hold both the header and the hash.
        if (packet.length < HEADER_LENGTH + HASH_LENGTH) {
            return null;
        }
        byte[] content = Arrays.copyOf(packet, packet.length - HASH_LENGTH);
        if (!Arrays.equals(HashUtils.hash16(content), Arrays.copyOfRange(packet, content.length, packet.length))) {
            return null;
        }
        return Arrays.copyOfRange(content, HEADER_LENGTH, content.length);
    }
}
