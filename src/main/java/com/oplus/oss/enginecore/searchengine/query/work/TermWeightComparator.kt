/*
 * Sorts QueryTermInfo items by descending termWeight. Any other element type throws
 * ClassCastException.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.search.queryparser.textparser.QueryTermInfo

class TermWeightComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int =
        compareValues((o2 as QueryTermInfo).termWeight, (o1 as QueryTermInfo).termWeight)
}
