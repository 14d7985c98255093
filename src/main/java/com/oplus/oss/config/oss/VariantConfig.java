/*
 * Has no fields; RUSCoreConfig reads it from the variantConfig key.
 */
package com.oplus.oss.config.oss;

public class VariantConfig {

    public VariantConfig() {
    }
}
