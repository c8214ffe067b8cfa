/*
 * One shared instance holds the current user and two separate GID sets, group and multicast; a GID
 * added to one set is not seen by the other. Unlike the key managers, these methods take no lock.
 */
package com.taldera.sdk.user;

import java.util.HashSet;
import java.util.Set;

/**
 * The current user and the groups that the app knows, kept in memory.
 */
public class UserDataStore {
    private static final UserDataStore instance = new UserDataStore();
    private final Set<Long> groupGIDs = new HashSet<>();
    private final Set<Long> multicastGroupGIDs = new HashSet<>();
    private User currentUser;

    public static UserDataStore getInstance() {
        return instance;
    }

    public User getCurrentUser() {
        // Null until setCurrentUser is called; setting null clears it.
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public boolean hasGroupGID(long gid) {
        return groupGIDs.contains(gid);
    }

    public void addGroupGID(long gid) {
        groupGIDs.add(gid);
    }

    public boolean hasMulticastGroupGID(long gid) {
        return multicastGroupGIDs.contains(gid);
    }

    public void addMulticastGroupGID(long gid) {
        multicastGroupGIDs.add(gid);
    }
}
