/*
 * Holds a boolean resource id constant, and the private constructor blocks instantiation.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$bool {
    public static final int service_enable = 2131034137;

    private R$bool() {
    }
}
