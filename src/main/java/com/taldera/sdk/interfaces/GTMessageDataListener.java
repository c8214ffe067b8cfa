/*
 * GTDataDeserializer calls it once for each message it reads, with the sender's GID and the parsed
 * data.
 */
package com.taldera.sdk.interfaces;

import com.taldera.sdk.messages.GTMessageData;

/**
 * The app's listener for the messages that the radio receives.
 */
public interface GTMessageDataListener {
    void onMessageReceived(long senderGID, GTMessageData messageData);
}
