/*
 * Base for binary merge-tree nodes. merge() walks the tree depth first: it merges the left
 * subtree, then the right, and hands both results to the subclass's mergeNodes. A node without
 * both children just returns whatever is already held in result. Each node keeps the recall
 * strategy's scorer, the request's payload loader and a bit width derived from the strategy's term
 * count, so subclasses can score and tag the documents they merge. For a node whose result is a
 * stored list, getEncodedBytes lazily builds a bitmask naming the query term that the list belongs
 * to.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.enginecore.base.FieldDescriptor;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.List;

public abstract class AbstractMergeTreeNode<T extends FieldDescriptor> implements MergeTreeNode<T> {

    public MergeTreeNode<T> left;
    public MergeTreeNode<T> right;
    public MergeTreeNode<T> parent;
    public T result;
    public byte[] encodedBytes;
    public AbstractInvRecallStrategy strategy;
    public Scorer scorer;
    public PayloadLoader payloadLoader;
    /**
     * Byte count returned by bytesNeededForBits for the highest term index (for 5 terms that index
     * is 4); it is fixed once the constructor has run.
     */
    public int bitWidth;

    public AbstractMergeTreeNode(MergeTreeNode<T> left, MergeTreeNode<T> right,
                          MergeTreeNode<T> parent, SearchContext requestContext,
                          AbstractInvRecallStrategy strategy)
    {
        this.left = left;
        this.right = right;
        this.parent = parent;
        this.encodedBytes = null;
        // requestContext and strategy are dereferenced here, so neither may be null. scorer and
        // payloadLoader may come back null; hasScorer and hasPayloadLoader let subclasses skip
        // scoring and payload work in that case.
        SyntaxRequest syntaxRequest = requestContext.getSyntaxRequest();

        this.strategy = strategy;
        this.scorer = strategy.getScorer();
        this.payloadLoader = syntaxRequest.getPayloadLoader();
        this.bitWidth = HitTermBitUtils.bytesNeededForBits(this.strategy.getTerms().size() - 1);
    }

    @Override
    public T merge() {
        // Recursion needs both children. A leaf, or a node with only one child, falls back to the
        // result already stored on it, which can be null.
        if (null != left && null != right) {
            T leftResult = left.merge();
            T rightResult = right.merge();
            return this.mergeNodes(leftResult, rightResult);
        }
        return this.result;
    }

    public abstract T mergeNodes(T leftResult, T rightResult);

    @Override
    public byte[] getEncodedBytes() {
        // Computed at most once per node and then reused. A node whose result is not stored
        // returns null, and callers then read the masks from the merged list instead.
        if (null == this.encodedBytes) {
            if(this.isStored()) {
                short fieldId = this.result.getField();
                this.computeTermBytes(this.result.getLabel(), fieldId);
            }
        }
        return this.encodedBytes;
    }

    public abstract boolean isStored();

    @Override
    public MergeTreeNode<T> getNode() {
        return this;
    }

    @Override
    public void setLeft(MergeTreeNode<T> left) {
        this.left = left;
    }

    /**
     * This level only recurses into the children; nothing on this node, including result and the
     * cached encodedBytes, is cleared here.
     */
    @Override
    public void resetAll() {
        if (this.left != null) {
            this.left.resetAll();
        }

        if (this.right != null) {
            this.right.resetAll();
        }
    }

    @Override
    public void setParent(MergeTreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public MergeTreeNode<T> getLeft() {
        return this.left;
    }

    @Override
    public MergeTreeNode<T> getParent() {
        return this.parent;
    }

    @Override
    public MergeTreeNode<T> getRight() {
        return this.right;
    }

    @Override
    public int getBitWidth() {
        return this.bitWidth;
    }

    @Override
    public void setRight(MergeTreeNode<T> right) {
        this.right = right;
    }

    public final void computeTermBytes(String operand, int operandFieldId) {
        List<QueryTermInfo> terms = this.strategy.getTerms();
        // Index of the first term matching both word and field id. It stays -1 when no term
        // matches and is passed on to createBitmask unchanged.
        int index = -1;
        for (int i = 0; i < terms.size(); ++i) {
            QueryTermInfo queryTerm = terms.get(i);
            if (queryTerm.getWord().equals(operand) && queryTerm.getFieldID() == operandFieldId) {
                index = i;
                break;
            }
        }
        this.encodedBytes = HitTermBitUtils.createBitmask(this.bitWidth, index);
    }

    @Override
    public MergeTreeNode<T> getTree() {
        return this;
    }

    public boolean hasPayloadLoader() {
        return this.payloadLoader != null;
    }

    public boolean hasScorer() {
        return this.scorer != null;
    }
}
