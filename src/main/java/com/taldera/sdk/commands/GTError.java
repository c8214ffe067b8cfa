package com.taldera.sdk.commands;

/**
 * Carries an error code and a description for error listeners; the factories fill in the fixed
 * codes, and toString gives e.g. "GTError 2: Command timed out: " followed by the command name.
 */
public class GTError {
    public static final int GROUP_SECRET_NOT_FOUND = 1;
    public static final int COMMAND_TIMED_OUT = 2;
    public static final int NEGATIVE_RESPONSE = 3;
    public final int code;
    public final String description;

    public GTError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public static GTError groupSecretNotFound() {
        return new GTError(GROUP_SECRET_NOT_FOUND, "Group secret not found");
    }

    public static GTError commandTimedOut(String commandName) {
        return new GTError(COMMAND_TIMED_OUT, "Command timed out: " + commandName);
    }

    @Override
    public String toString() {
        return "GTError " + code + ": " + description;
    }
}
