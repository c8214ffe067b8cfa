/*
 * Enums shared across the SDK. GTGIDType's ordinal is written as the GID type byte, so its order
 * matters.
 */
package com.taldera.sdk.types;

public class GTDataTypes {

    public enum GTGIDType {
        ONE_TO_ONE_GID,
        GROUP_GID,
        SHOUT_GID,
        EMERGENCY_GID
    }

    public enum GTCommandResponseCode {
        POSITIVE,
        NEGATIVE
    }
}
