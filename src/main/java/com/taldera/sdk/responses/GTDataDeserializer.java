/*
 * Turns one get-message answer from the radio into a GTMessageData. It reads the sender and
 * receiver GIDs, decrypts the payload and parses it, stores any public key the message carries,
 * and tells the listener. Finally it either asks the radio to delete the message or releases the
 * keep-alive get.
 */
package com.taldera.sdk.responses;

import android.content.Context;

import com.taldera.sdk.GTEventNotifier;
import com.taldera.sdk.TLVSection;
import com.taldera.sdk.commands.GTCommandCenter;
import com.taldera.sdk.commands.GTSendMessageCommand;
import com.taldera.sdk.encryption.EncryptionDataHandler;
import com.taldera.sdk.encryption.PublicKeyManager;
import com.taldera.sdk.interfaces.GTMessageDataListener;
import com.taldera.sdk.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.messages.GTMessageData;
import com.taldera.sdk.types.GTDataTypes;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Reads the messages that the radio hands up: the sender TLV, then the sent message's TLVs.
 */
public class GTDataDeserializer {

    private GTDataDeserializer() {
        // hide constructor
    }

    /**
     * Tells the listener, then deletes the message on the radio unless keepMessageOnDevice is set.
     * An empty or negative answer ends the poll.
     */
    public static void parseAndHandleGetMessageResponse(Context context, GTResponse response, GTMessageDataListener messageDataListener, GTCommandCenter.GTDeleteLastMessageListener deleteLastMessageListener, boolean keepMessageOnDevice) {
        GTCommandCenter commandCenter = GTCommandCenter.getInstance();
        if (response.getResponseCode() != GTDataTypes.GTCommandResponseCode.POSITIVE || response.getBody().length == 0) {
            commandCenter.setShouldBlockKeepAliveGet(false);
            return;
        }
        Map<Integer, byte[]> sections = TLVSection.parse(response.getBody());
        // The sender section is read as 8 bytes from its start. A missing sender or receiver
        // section throws NullPointerException.
        long senderGID = ByteBuffer.wrap(sections.get(GTSendMessageCommand.SENDER_TLV)).getLong();
        // The first byte of the receiver section is skipped, the same layout GTGid.asDataWithType
        // produces: a type byte, then the 8-byte GID.
        long receiverGID = ByteBuffer.wrap(sections.get(GTSendMessageCommand.RECEIVER_TLV), 1, 8).getLong();
        byte[] payload = EncryptionDataHandler.decryptMessagePayload(context, receiverGID,
                sections.get(GTSendMessageCommand.ENCRYPTION_HEADER_TLV), sections.get(GTSendMessageCommand.PAYLOAD_TLV));
        // A null result from decryption and an unknown message type both end as null, which is
        // only logged.
        GTMessageData messageData = payload == null ? null : GTMessageData.fromBytes(payload);
        // The key is stored before the listener hears of the message, so the listener can already
        // find it in PublicKeyManager.
        if (messageData instanceof GTMeshPublicKeyRequestMessageData) {
            PublicKeyManager.getInstance().storePublicKey(senderGID, ((GTMeshPublicKeyRequestMessageData) messageData).publicKey);
        }
        if (messageData == null) {
            GTEventNotifier.getInstance().log("COULD NOT READ MESSAGE FROM " + senderGID);
        } else if (messageDataListener != null) {
            messageDataListener.onMessageReceived(senderGID, messageData);
        }
        // Even an unreadable message is deleted unless keepMessageOnDevice is set.
        if (keepMessageOnDevice) {
            commandCenter.setShouldBlockKeepAliveGet(false);
        } else {
            commandCenter.sendDeleteLastMessage(deleteLastMessageListener);
        }
    }
}
