/*
 * Orders keys as Strings using Kotlin's compareValues, so null sorts before any string. Non-String
 * input throws ClassCastException.
 */
package com.oplus.filemanager.simulateclick;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StringKeyComparator implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues((String) t, (String) t2);
    }
}
