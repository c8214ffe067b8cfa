/*
 * Callback handed a GTError, for example when a command times out.
 */
package com.taldera.sdk.interfaces;

import com.taldera.sdk.commands.GTError;

public interface GTErrorListener {
    void onError(GTError error);
}
