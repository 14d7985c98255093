/*
 * Holds the id of the XML configuration resource for the click service.
 */
package com.oplus.filemanager.simulateclick.sdk;

public final class R$xml {
    public static final int simulate_click_service_config = 2132082698;

    private R$xml() {
    }
}
