/*
 * Sorts a GID into a type. The two reserved numbers are checked first, then the decimal digit
 * count: a number exactly as long as the configured maximum is a group, and any other is
 * one-to-one.
 */
package com.taldera.sdk.gids;

import com.taldera.sdk.types.GTDataTypes;
import com.taldera.sdk.utils.GTConfig;

public class GIDManager {
    public static final long SHOUT_GID = 1111111111L;
    public static final long EMERGENCY_GID = 9999999999L;

    private GIDManager() {
        // hide constructor
    }

    public static GTDataTypes.GTGIDType gidTypeForGID(long gid) {
        if (gid == SHOUT_GID) {
            return GTDataTypes.GTGIDType.SHOUT_GID;
        }
        if (gid == EMERGENCY_GID) {
            return GTDataTypes.GTGIDType.EMERGENCY_GID;
        }
        // Reached only after the reserved numbers are ruled out, so they are never typed as groups
        // even if their length matches. A long has no leading zeros to count.
        if (Long.toString(gid).length() == GTConfig.maxGIDLength()) {
            return GTDataTypes.GTGIDType.GROUP_GID;
        }
        return GTDataTypes.GTGIDType.ONE_TO_ONE_GID;
    }
}
