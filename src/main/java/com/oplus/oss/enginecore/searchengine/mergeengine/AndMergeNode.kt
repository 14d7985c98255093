/*
 * Intersection node that keeps shorter subtrees on the left. getNode takes the longer of its
 * children's answers and getTree the shorter. Before the base reset, resetAll swaps these two
 * across sides.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.FieldDescriptor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy

abstract class AndMergeNode<T : FieldDescriptor>(
    left: MergeTreeNode<T>?,
    right: MergeTreeNode<T>?,
    parent: MergeTreeNode<T>?,
    searchContext: SearchContext,
    strategy: AbstractInvRecallStrategy
) : AbstractMergeTreeNode<T>(left, right, parent, searchContext, strategy) {

    override fun getOperatorSymbol(): String = "&"
    /**
     * An intersection can hold no more than its smaller side, so that is the size estimate.
     */
    override fun length(): Int = minOf(left!!.length(), right!!.length())

    override fun getNode(): MergeTreeNode<T> {
        val leftSize = left!!.getNode()
        val rightSize = right!!.getNode()
        // The longer of the two answers wins, ties going right.
        if (leftSize.length() > rightSize.length()) {
            return leftSize
        }
        return rightSize
    }

    override fun getTree(): MergeTreeNode<T> {
        val leftSize = left!!.getTree()
        val rightSize = right!!.getTree()
        // The shorter wins, ties going left.
        if (leftSize.length() > rightSize.length()) {
            return rightSize
        }
        return leftSize
    }

    override fun resetAll() {
        var leftNode = left!!.getNode()
        var rightNode = right!!.getTree()
        // Swaps continue until the longest node under left is no longer than the shortest under
        // right; both nodes need non-null parents.
        while (leftNode.length() > rightNode.length()) {
            val leftNodeParent = leftNode.parent!!
            val rightNodeParent = rightNode.parent!!
            leftNode.parent = rightNodeParent
            rightNode.parent = leftNodeParent

            // Each node takes the other's slot in its parent, checked by identity so equal nodes
            // are not confused.
            if (leftNodeParent.left === leftNode) {
                leftNodeParent.left = rightNode
            } else {
                leftNodeParent.right = rightNode
            }
            if (rightNodeParent.right === rightNode) {
                rightNodeParent.right = leftNode
            } else {
                rightNodeParent.left = leftNode
            }
            leftNode = left!!.getNode()
            rightNode = right!!.getTree()
        }
        super.resetAll()
    }
}
