/*
 * Sends messages through the command center to the radio from RadioTest, which stores each one in
 * its own inbox behind a sender TLV of its gid, so every send comes back as a received message.
 * lastSent parses the newest inbox entry to check the TLVs the SDK built, and waiting KEEP_ALIVE
 * lets the SDK poll the inbox and pass decoded messages to the listener set in listen. The tests
 * cover hop counts, in-order delivery, public key exchange on mesh and V1, group and multicast
 * encryption, and required fields.
 */
package com.taldera.sdk.messages;

import static com.taldera.sdk.commands.GTSendMessageCommand.*;
import static org.junit.Assert.*;

import com.taldera.sdk.RadioTest;
import com.taldera.sdk.TLVSection;
import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.bluetooth.GTConnectionManager;
import com.taldera.sdk.commands.GTError;
import com.taldera.sdk.encryption.EncryptionDataHandler;
import com.taldera.sdk.encryption.GroupSecretManager;
import com.taldera.sdk.encryption.PublicKeyManager;
import com.taldera.sdk.encryption.SecurityManager;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.gids.GTGid;
import com.taldera.sdk.user.UserDataStore;
import com.taldera.sdk.utils.PublicKeyHasher;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessagesTest extends RadioTest {
    /**
     * Long enough for a keep-alive to poll the inbox, as the tests rely on.
     */
    private static final long KEEP_ALIVE = 5_000L;
    private final List<Long> senders = new ArrayList<>();
    private final List<GTMessageData> received = new ArrayList<>();

    @Before
    public void listen() {
        // The radio puts this gid in the sender TLV of every stored message, so all expected
        // senders are 5551234.
        radio.gid = 5551234L;
        commandCenter.setMessageDataListener((sender, messageData) -> {
            senders.add(sender);
            received.add(messageData);
        });
    }

    private boolean send(String text, long receiver, boolean isEncrypted, int hopLimit) throws GTDataMissingException {
        return commandCenter.sendMessageWithHops(new GTTextOnlyMessageData(text).serializeToBytes(), GTGid.initWithBase(receiver), responseListener, errorListener, isEncrypted, hopLimit, false, -1);
    }

    /** The TLVs of the newest message in the radio's inbox, sent and not yet fetched. */
    private Map<Integer, byte[]> lastSent() {
        // Lets the send finish so its message is in the inbox; each entry starts with the sender
        // TLV the radio adds.
        idle();
        return TLVSection.parse(radio.inbox.get(radio.inbox.size() - 1));
    }

    private String lastText() {
        // Assumes the newest received message is text-only.
        return ((GTTextOnlyMessageData) received.get(received.size() - 1)).text;
    }

    @Test
    public void receivedMessagesReachTheListenerOneAfterAnother() throws Exception {
        send("shout", 1111111111L, true, 3);
        // The hop count TLV does not echo hopLimit: 3 gives 1 here, while the unencrypted send
        // with 1 gives 3.
        assertArrayEquals(new byte[]{1}, lastSent().get(HOP_COUNT_TLV));
        send("emergency", 9999999999L, false, 1);
        assertArrayEquals(new byte[]{3}, lastSent().get(HOP_COUNT_TLV));
        GTLocationMessageData location = new GTLocationMessageData(3, 43.26, -2.93, 1_700_000_000, "Camp");
        commandCenter.sendMessage(new GTTextAndLocationMessageData("here", location).serializeToBytes(), GTGid.initWithBase(5550001L), responseListener, errorListener, false);
        // One keep-alive fetches all three, oldest first, and deletes them from the inbox.
        idleFor(KEEP_ALIVE);
        assertEquals(List.of(5551234L, 5551234L, 5551234L), senders);
        assertEquals("emergency", ((GTTextOnlyMessageData) received.get(1)).text);
        GTTextAndLocationMessageData last = (GTTextAndLocationMessageData) received.get(2);
        assertEquals("here", last.text);
        // Delta 0: the coordinates survive serialization exactly.
        assertEquals(43.26, last.location.latitude, 0);
        assertEquals(-2.93, last.location.longitude, 0);
        assertEquals("Camp", last.location.name);
        assertTrue(radio.inbox.isEmpty());

        // the empty inbox ended the poll, and the next keep-alive gets again
        send("again", 1111111111L, false, 1);
        idleFor(KEEP_ALIVE);
        assertEquals("again", lastText());
    }

    @Test
    public void meshOneToOneExchangesKeysThenEncrypts() throws Exception {
        long me = radio.gid = 5559001L;
        // With no key stored for me, the send becomes a public key request: TLV 4 carries the skip
        // hash, and the message received is a GTMeshPublicKeyRequestMessageData holding my own
        // key.
        send("first", me, true, 2);
        Map<Integer, byte[]> request = lastSent();
        assertArrayEquals(new byte[]{2}, request.get(HOP_COUNT_TLV));
        assertArrayEquals(PublicKeyHasher.skipHash(), request.get(4));
        idleFor(KEEP_ALIVE);
        byte[] myKey = SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
        assertArrayEquals(myKey, ((GTMeshPublicKeyRequestMessageData) received.get(0)).publicKey);
        // Receiving the request stored its key under the sender, here me.
        assertArrayEquals(myKey, PublicKeyManager.getInstance().getPublicKeyEntry(me).publicKey);

        send("second", me, true, 2);
        idle();
        // After the second send the entry is marked as holding my key, so the third goes out
        // ONE_TO_ONE encrypted and still decrypts to its text.
        assertTrue(PublicKeyManager.getInstance().getPublicKeyEntry(me).userHasMyPublicKey);
        send("third", me, true, 2);
        assertEquals(EncryptionDataHandler.ONE_TO_ONE, lastSent().get(ENCRYPTION_HEADER_TLV)[0]);
        idleFor(KEEP_ALIVE);
        assertEquals("third", lastText());
    }

    @Test
    public void v1ChoosesTheKeyHashAndSendsAFixedPayloadWithoutAKey() throws Exception {
        // Replaces the radio with a V1 device.
        radio = connect(GTConnectionManager.GTDeviceType.V1);
        send("no key", 5559002L, true, 2);
        Map<Integer, byte[]> sent = lastSent();
        // Without a key, V1 sends the fixed payload 0, 1, 0 under the empty hash and with no hop
        // count.
        assertArrayEquals(new byte[]{0, 1, 0}, sent.get(PAYLOAD_TLV));
        assertArrayEquals(PublicKeyHasher.emptyHash(), sent.get(4));
        assertFalse(sent.containsKey(HOP_COUNT_TLV));

        byte[] myKey = SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());
        PublicKeyManager.getInstance().storePublicKey(5559003L, myKey);
        send("key without ours", 5559003L, true, 1);
        // Having their key is not enough; until userHasMyPublicKey is set, the empty hash is still
        // sent.
        assertArrayEquals(PublicKeyHasher.emptyHash(), lastSent().get(4));
        PublicKeyManager.getInstance().getPublicKeyEntry(5559003L).userHasMyPublicKey = true;
        send("both keys", 5559003L, true, 1);
        sent = lastSent();
        assertArrayEquals(PublicKeyHasher.hashPublicKey(5559003L, PublicKeyManager.getInstance().getPublicKeyEntry(5559003L)), sent.get(4));
        assertEquals(EncryptionDataHandler.ONE_TO_ONE, sent.get(ENCRYPTION_HEADER_TLV)[0]);
    }

    @Test
    public void groupsEncryptWithTheirSecretMulticastStaysPlainAndAMissingSecretIsAnError() throws Exception {
        long group = 12345678901234L;
        long multicast = 12345678900000L;
        long secretless = 12345678909999L;
        UserDataStore.getInstance().addGroupGID(group);
        UserDataStore.getInstance().addGroupGID(secretless);
        UserDataStore.getInstance().addMulticastGroupGID(multicast);
        GroupSecretManager.getInstance().setSecretForGroup(group, "group secret".getBytes());
        send("to the group", group, true, 1);
        Map<Integer, byte[]> sent = lastSent();
        assertEquals(EncryptionDataHandler.GROUP, sent.get(ENCRYPTION_HEADER_TLV)[0]);
        // Group messages get hop count 3 although hopLimit is 1.
        assertArrayEquals(new byte[]{3}, sent.get(HOP_COUNT_TLV));
        send("to everyone", multicast, true, 1);
        // Multicast stays plaintext though isEncrypted is true.
        assertEquals(EncryptionDataHandler.PLAINTEXT, lastSent().get(ENCRYPTION_HEADER_TLV)[0]);
        // A group with no secret fails the send and reports GROUP_SECRET_NOT_FOUND.
        assertFalse(send("lost", secretless, true, 1));
        assertEquals(GTError.GROUP_SECRET_NOT_FOUND, errors.get(0).code);
        idleFor(KEEP_ALIVE);
        assertEquals(List.of("to the group", "to everyone"), List.of(((GTTextOnlyMessageData) received.get(0)).text, lastText()));

        // a message that can't be decrypted is not handed on, but is deleted all the same
        send("unreadable", group, true, 1);
        idle();
        // The message is already stored under the first secret; changing the secret before the
        // poll makes it undecryptable.
        GroupSecretManager.getInstance().setSecretForGroup(group, "other secret".getBytes());
        idleFor(KEEP_ALIVE);
        assertEquals(2, received.size());
        assertTrue(radio.inbox.isEmpty());
    }

    @Test
    public void serializingWithoutARequiredFieldThrows() {
        // A null text, a null location name and a null public key each fail.
        assertThrows(GTDataMissingException.class, () -> new GTTextOnlyMessageData(null).serializeToBytes());
        assertThrows(GTDataMissingException.class, () -> new GTTextAndLocationMessageData("text", new GTLocationMessageData(3, 1, 1, 0, null)).serializeToBytes());
        assertThrows(GTDataMissingException.class, () -> new GTMeshPublicKeyRequestMessageData(null).serializeToBytes());
    }
}
