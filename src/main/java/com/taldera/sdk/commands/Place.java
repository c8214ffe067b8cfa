/*
 * Names the four regions the radio can be set to; EUROPE goes out as 1.
 */
package com.taldera.sdk.commands;

/**
 * The radio regions. The ordinal is sent to the radio, so the order must stay.
 */
public enum Place {
    NORTH_AMERICA,
    EUROPE,
    AUSTRALIA,
    ASIA
}
