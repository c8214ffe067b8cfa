/*
 * One shared instance maps group GIDs to secret bytes, and both accessors lock that instance, so
 * calls from different threads never interleave inside the map.
 */
package com.taldera.sdk.encryption;

import java.util.HashMap;
import java.util.Map;

/**
 * The secrets of the groups that the app made or joined, kept in memory.
 */
public class GroupSecretManager {
    private static final GroupSecretManager instance = new GroupSecretManager();
    private final Map<Long, byte[]> secrets = new HashMap<>();

    public static GroupSecretManager getInstance() {
        return instance;
    }

    public synchronized byte[] getSecretForGroup(long groupGID) {
        // Null when no secret was stored for this GID.
        return secrets.get(groupGID);
    }

    public synchronized void setSecretForGroup(long groupGID, byte[] secret) {
        // A second call for the same GID replaces the earlier secret.
        secrets.put(groupGID, secret);
    }
}
