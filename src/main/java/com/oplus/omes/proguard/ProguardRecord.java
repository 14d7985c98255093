/*
 * Plain mutable record holding a keyed value with label, version and extra text.
 */
package com.oplus.omes.proguard;

public final class ProguardRecord {
    public String key;
    public String value;
    public String label;
    public int version;
    public String extra;
}
