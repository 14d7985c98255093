/*
 * Holds one shared size limit; the nested min calls evaluate to 1448000.
 */
package com.oplus.oss.enginecore.storageengine.constants;

public class StorageConstants {
    public static final int SIZE_LIMIT = Math.min(1548000 - 100000, Math.min(1348000 + 100000, Math.min(1548000, 1848000)));
}
