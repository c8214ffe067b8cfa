/*
 * A user's name and GID, both fixed at construction, plus a last known location that starts null
 * and can be replaced.
 */
package com.taldera.sdk.user;

import android.location.Location;

public class User {
    private final String name;
    private final long gid;
    private Location lastLocation;

    public User(String name, long gid) {
        this.name = name;
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public long getGID() {
        return gid;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }
}
