/*
 * Single-method callback contract: implementers run their action inside execute().
 */
package com.oplus.oss.daemon;

public interface Callback {
    void execute();
}
