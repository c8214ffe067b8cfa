/*
 * One shared instance maps user GIDs to PublicKeyEntry objects under the instance lock. Callers
 * get the live entry rather than a snapshot, so a change they make to it is seen by later lookups.
 */
package com.taldera.sdk.encryption;

import java.util.HashMap;
import java.util.Map;

/**
 * The public keys of other users by their GID, kept in memory.
 */
public class PublicKeyManager {
    private static final PublicKeyManager instance = new PublicKeyManager();
    private final Map<Long, PublicKeyEntry> entries = new HashMap<>();

    public static PublicKeyManager getInstance() {
        return instance;
    }

    public synchronized PublicKeyEntry getPublicKeyEntry(long gid) {
        // Null for a GID with no stored key.
        return entries.get(gid);
    }

    /**
     * Stores a user's key; a known user keeps what we know of them holding our key.
     */
    public synchronized void storePublicKey(long gid, byte[] publicKey) {
        PublicKeyEntry entry = entries.get(gid);
        if (entry == null) {
            entries.put(gid, new PublicKeyEntry(publicKey));
        } else {
            entry.publicKey = publicKey;
        }
    }
}
