/*
 * Leaf base class. The constructor builds the term's bit mask, reads its word and field from the
 * strategy, loads postings, and records their length in the shared score state.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.FieldDescriptor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils

/** 叶子结点：按查询词加载倒排数据 */
abstract class TermNode<T : FieldDescriptor>(
    var termIndex: Int,
    left: MergeTreeNode<T>?,
    right: MergeTreeNode<T>?,
    parent: MergeTreeNode<T>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : AbstractMergeTreeNode<T>(left, right, parent, searchContext, strategy) {

    var term: String = ""
    var fieldId: Short = 0
    var indexId: Int = 0

    init {
        encodedBytes = HitTermBitUtils.createBitmask(getBitWidth(), termIndex)
        // termIndex must exist in strategy.terms, else the !! throws.
        val termInfo = strategy.terms?.get(termIndex)!!
        term = termInfo.word
        fieldId = termInfo.fieldID.toShort()
        indexId = searchContext.getSyntaxRequest().indexID
        val scoreState = strategy.mergeTree?.scoreState
        // Runs after term, fieldId and indexId are set, since loadPostings implementations read
        // them; it also runs before subclass initializers.
        loadPostings()
        // Skipped when the strategy has no merge tree or score state.
        scoreState?.recordPosition(termIndex, length())
    }

    abstract fun loadPostings()

    override fun getOperatorSymbol(): String = termIndex.toString()

    override fun getLeft(): MergeTreeNode<T>? = null
    override fun getRight(): MergeTreeNode<T>? = null

    override fun mergeNodes(
        first: T?,
        second: T?
    ): T? {
        // Leaves merge nothing; their data comes only from loadPostings.
        return null
    }

    override fun length(): Int {
        val tmp = result
        if (tmp != null) {
            return tmp.getLength()
        }
        return 0
    }
}
