/*
 * Checked exception carrying only a message; writeRequired puts the missing field's name in it.
 */
package com.taldera.sdk.exceptions;

/**
 * Thrown when data is serialized without one of its required fields.
 */
public class GTDataMissingException extends Exception {
    public GTDataMissingException(String message) {
        super(message);
    }
}
