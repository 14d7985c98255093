/*
 * Lets an object report whether it is ready for use.
 */
package com.oplus.oss.enginecore.searchengine;

public interface Checkable {
    public boolean isReady();
}
