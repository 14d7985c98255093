/*
 * Union node whose size comes from its merged result once that is present.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.FieldDescriptor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy

/**
 * or 集合 合并规则
 */
abstract class OrMergeNode<T : FieldDescriptor>(
    left: MergeTreeNode<T>?,
    right: MergeTreeNode<T>?,
    parent: MergeTreeNode<T>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : AbstractMergeTreeNode<T>(left, right, parent, searchContext, strategy) {

    override fun getOperatorSymbol(): String = "|"

    override fun length(): Int {
        val tmp = result
        if (tmp != null) {
            return tmp.getLength()
        }
        // Before merging, the sum of both sides bounds the union; children of 3 and 5 give 8.
        return left!!.length() + right!!.length()
    }
}
