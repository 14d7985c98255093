/*
 * Creates merge-tree nodes for BinaryMergeTreeMaker and keeps the cursor-based family
 * (ResultCursor) apart from the chunk-based family (ChunkRecord). Operator nodes are picked by an
 * integer code, leaf nodes by whether the strategy is a TermPrefixMatchDefaultRecallStrategy, and
 * near nodes are built directly from the symbol's term ids and matcher. Every constructor here
 * except the near node's receives the SearchContext held by SearchContextHolder at the moment of
 * the call.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.ResultCursor;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.expression.Matcher;
import com.oplus.oss.enginecore.searchengine.expression.NearSymbol;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.TermPrefixMatchDefaultRecallStrategy;

/**
 * Node types: 1 = or, 2 = and, 4 = and-should.
 */
public class MergeTreeNodeFactory {
    /**
     * Cursor operator nodes exist only for codes 1 (OR) and 2 (AND). Any other code, including 4,
     * is logged and yields null.
     */
    public static MergeTreeNode<ResultCursor> createOperatorNode(int whatNode,
                                                                 MergeTreeNode<ResultCursor> left, MergeTreeNode<ResultCursor> right,
                                                                 MergeTreeNode<ResultCursor> parentNode,
                                                                 AbstractInvRecallStrategy strategy)
    {
        // The context is read once per call and handed to the node's constructor.
        SearchContext requestContext = SearchContextHolder.getContext();
        switch (whatNode) {
            case 1: {
                return new CursorOrMergeNode(left, right, parentNode, requestContext, strategy);
            }
            case 2: {
                return new CursorAndMergeNode(left, right, parentNode, requestContext, strategy);
            }
            default: {
                DmpLog.error("MergeTreeNodeFactory", String.format("nonsupport merge tree node type[%s]", whatNode));
            }
        }
        return null;
    }

    /**
     * For leaves, the int argument carries the term id rather than an operator code, and it is
     * handed to the leaf constructor unchanged.
     */
    public static MergeTreeNode<ResultCursor> createPrefixOperatorNode(int whatNode,
                                                                       MergeTreeNode<ResultCursor> left, MergeTreeNode<ResultCursor> right,
                                                                       MergeTreeNode<ResultCursor> parentNode,
                                                                       AbstractInvRecallStrategy strategy)
    {
        SearchContext requestContext = SearchContextHolder.getContext();
        // The strategy type alone decides the leaf class. left, right and parent are passed
        // through as given, and BinaryMergeTreeMaker passes all three as null.
        if (strategy instanceof TermPrefixMatchDefaultRecallStrategy) {
            return new AndLeafNode(whatNode, left, right, parentNode, requestContext, strategy);
        } else {
            return new StorageLeafNode(whatNode, left, right, parentNode, requestContext, strategy);
        }
    }

    /**
     * No SearchContext is looked up here; the node gets only the symbol's term ids, its matcher
     * and the strategy.
     */
    public static MergeTreeNode<ChunkRecord> createNearNode(NearSymbol symbol, AbstractInvRecallStrategy strategy) {
        Matcher matcher = symbol.getMatcher();
        return new MultiwayAndMergeNode(symbol.getTermIDs(), matcher, strategy);
    }

    /**
     * Chunk operator nodes cover codes 1, 2 and 4; any other code is logged and yields null.
     */
    public static MergeTreeNode<ChunkRecord> createChunkOperatorNode(int whatNode,
                                                                     MergeTreeNode<ChunkRecord> left,
                                                                     MergeTreeNode<ChunkRecord> right,
                                                                     MergeTreeNode<ChunkRecord> parentNode,
                                                                     AbstractInvRecallStrategy strategy)
    {
        SearchContext requestContext = SearchContextHolder.getContext();
        switch (whatNode) {
            case 1: {
                return new OrMergeTreeNode(left, right, parentNode, requestContext, strategy);
            }
            case 4: {
                return new AndShouldMergeTreeNode(left, right, parentNode, requestContext, strategy);
            }
            case 2: {
                return new AndMergeTreeNode(left, right, parentNode, requestContext, strategy);
            }
            default: {
                DmpLog.error("MergeTreeNodeFactory", String.format("nonsupport merge tree node type[%s]", whatNode));
            }
        }
        return null;
    }

    public static MergeTreeNode<ChunkRecord> createChunkPrefixOperatorNode(int whatNode,
                                                                           MergeTreeNode<ChunkRecord> left,
                                                                           MergeTreeNode<ChunkRecord> right,
                                                                           MergeTreeNode<ChunkRecord> parentNode,
                                                                           AbstractInvRecallStrategy strategy)
    {
        SearchContext requestContext = SearchContextHolder.getContext();
        // Same split by strategy type as for the cursor leaves, but using the chunk-based leaf
        // classes.
        if (strategy instanceof TermPrefixMatchDefaultRecallStrategy) {
            return new OrLeafNode(whatNode, left, right, parentNode, requestContext, strategy);
        } else {
            return new TermLeafNode(whatNode, left, right, parentNode, requestContext, strategy);
        }
    }
}
