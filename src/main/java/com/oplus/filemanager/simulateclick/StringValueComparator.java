/*
 * Orders values as Strings using Kotlin's compareValues, so null sorts first. Non-String input
 * throws ClassCastException.
 */
package com.oplus.filemanager.simulateclick;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StringValueComparator implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return ComparisonsKt.compareValues((String) t, (String) t2);
    }
}
