/*
 * Exposes the comparator a sorter uses to order items of type T.
 */
package com.oplus.oss.enginecore.searchengine.sorter

interface IBaseSorter<T> {
    val comparator: Comparator<T>
}
