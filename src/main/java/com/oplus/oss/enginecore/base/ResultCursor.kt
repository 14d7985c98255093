/*
 * Extends FieldDescriptor with cursor operations: a count, the current position, per-column field
 * lookup, moving to the first entry, and fetching a nullable ResultList given a MergeTree of
 * ResultList.
 */
package com.oplus.oss.enginecore.base

import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTree

interface ResultCursor : FieldDescriptor {
    fun getCount(): Int
    fun fetchResults(mergeTree: MergeTree<ResultList>): ResultList?
    fun getValueProvider(): RankedValue?
    fun getPosition(): Int
    fun getFieldAt(columnIndex: Int): Int
    fun moveToFirst(): Boolean
}
