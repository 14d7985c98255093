/*
 * Builds the merge tree for a parsed query. The expression's tokens are read in postfix order onto
 * a stack: term and near tokens become leaf nodes, and each operator pops two nodes and becomes
 * their parent. The node left on top becomes the root of the returned tree. The chunkMode flag
 * picks one of two node families throughout: ChunkRecord-based nodes with a RootMergeTree and a
 * TermWeightScorer, or cursor-based nodes with a ResultListNode and QueryTermWeights. build also
 * registers the tree with the strategy and attaches the term list, score state, optional scorer
 * and payload loader before the root is reset.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.expression.ExpressionElement;
import com.oplus.oss.enginecore.searchengine.expression.NearSymbol;
import com.oplus.oss.enginecore.searchengine.expression.OperatorToken;
import com.oplus.oss.enginecore.searchengine.expression.ParsedExpression;
import com.oplus.oss.enginecore.searchengine.expression.TermOperand;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BinaryMergeTreeMaker implements MergeTreeBuilder {
    public final AbstractInvRecallStrategy strategy;
    /**
     * Score state built from the strategy's terms on the first build and reused by every later
     * build of this maker.
     */
    public ScoreState termSource;
    public final boolean chunkMode;

    public BinaryMergeTreeMaker(AbstractInvRecallStrategy strategy, boolean chunkMode) {
        this.strategy = strategy;
        this.chunkMode = chunkMode;
    }

    /**
     * Logs the tree level by level. level counts the nodes still to print on the current level;
     * when it reaches zero, a newline is added and the next level's size is taken from the queue.
     * Example: an operator root with two leaves prints the root, a newline, then both leaves, each
     * followed by its list length if it is a TermLeafNode, and a final newline.
     */
    public static void dumpTree(MergeTreeNode<?> root) {
        ArrayDeque<MergeTreeNode<?>> deque = new ArrayDeque<>();
        deque.add(root);
        StringBuilder ls = new StringBuilder();
        int level = deque.size();

        while (!deque.isEmpty()) {
            MergeTreeNode<?> node = deque.poll();
            // Only a null root can reach this check, since null children are never queued.
            if(node == null) {
                break;
            }
            if (node instanceof TermLeafNode){
                ls.append(String.format(" "+node.getOperatorSymbol()+"(%d) ", node.length()));
            } else {
                ls.append(" "+node.getOperatorSymbol()+" ");
            }

            if (node.getLeft() != null) {
                deque.add(node.getLeft());
            }
            if (node.getRight() != null) {
                deque.add(node.getRight());
            }

            if (--level == 0) {
                level = deque.size();
                ls.append("\n");
            }
        }
        String result = ls.toString();
        DmpLog.info("BinaryMergeTreeMaker", String.format("index [%s],merge tree[\n%s]",
                SearchContextHolder.getContext().getSyntaxRequest().getIndex(), result));
    }

    @Override
    public MergeTree<ResultList> build(SearchContext requestContext, Scorer scorer) {
        SyntaxRequest syntaxRequest = requestContext.getSyntaxRequest();
        MergeTree<ResultList> mergeTree = createResultList(strategy.type);
        strategy.setMergeTree(mergeTree);
        mergeTree.setQueryTerms(strategy.getTerms());
        if(termSource == null){
            termSource = createTermSource(strategy.getTerms());
        }
        mergeTree.setScoreState(termSource);
        // A null scorer is allowed; the tree is then built without scoring weights.
        if (null != scorer) {
            scorer.setWeight(termSource);
            mergeTree.setScorer(scorer);
        }

        mergeTree.setDataLoader(syntaxRequest.getPayloadLoader());
        ParsedExpression analyzedExpression = strategy.getAnalyzedExpression();

        Objects.requireNonNull(analyzedExpression);
        Deque<MergeTreeNode<?>> nodeStack = buildStack(analyzedExpression);
        // null signals an ill-formed expression, which buildStack has already logged.
        if (nodeStack == null) {
            return null;
        }
        if (nodeStack.isEmpty()) {
            DmpLog.error("BinaryMergeTreeMaker", String.format("expression[%s] " +
                    "reverse expression[%s] create merge tree fail, stack empty.", analyzedExpression.getExpression(), analyzedExpression));
            return null;
        }
        // Only the top node of the stack becomes the root.
        MergeTreeNode<?> rootNode = nodeStack.pop();
        mergeTree.setResultSet(rootNode);
        logTree(mergeTree);

        // The reset runs only once the root is attached; both dumps around it happen only when the
        // app runs in debug.
        rootNode.resetAll();
        logTree(mergeTree);
        return mergeTree;
    }

    public final MergeTree<ResultList> createResultList(short type) {
        return this.chunkMode ? new RootMergeTree(type) : new ResultListNode();
    }

    public final Deque<MergeTreeNode<?>> buildStack(ParsedExpression analyzedExpression) {
        Deque<ExpressionElement> expressionDeque = analyzedExpression.getTokens();
        Deque<MergeTreeNode<?>> nodeDeque = new ArrayDeque<>();
        while (!expressionDeque.isEmpty()) {
            ExpressionElement element = expressionDeque.poll();
            // Example for tokens a b &: a and b are pushed as leaves, then & pops b as the right
            // child and a as the left, and pushes their AND node.
            if (element instanceof TermOperand) {
                nodeDeque.push(createTermNode((TermOperand) element));
            } else if (element instanceof NearSymbol) {
                nodeDeque.push(createNearNode((NearSymbol) element));
            } else if (element instanceof OperatorToken) {
                // An operator that finds fewer than two nodes on the stack makes the whole build
                // fail with null.
                if (nodeDeque.size() < 2) {
                    DmpLog.error("BinaryMergeTreeMaker", String.format("symbol[%s] create operator node fail, operand less than two."
                            , ((OperatorToken)element).getSymbol()));
                    return null;
                }
                MergeTreeNode<?> b = nodeDeque.pop();
                MergeTreeNode<?> a = nodeDeque.pop();
                nodeDeque.push(createOperatorNode((OperatorToken) element, a, b));
            } else {
                DmpLog.error("BinaryMergeTreeMaker", String.format("illegal symbol[%s] expression[%s] reverse expression[%s]" +
                        ", create merge tree fail.", element, analyzedExpression.getExpression(), analyzedExpression));
                return null;
            }
        }
        return nodeDeque;
    }

    public final MergeTreeNode<?> createNearNode(NearSymbol symbol) {
        // Near symbols are accepted only when chunkMode is set; otherwise IllegalArgumentException
        // is thrown.
        if (!this.chunkMode) {
            throw new IllegalArgumentException("chunk not support NearSymbol!");
        }
        return MergeTreeNodeFactory.createNearNode(symbol, this.strategy);
    }

    public final MergeTreeNode<?> createOperatorNode(OperatorToken token, MergeTreeNode left, MergeTreeNode right) {
        MergeTreeNode<?> treeNode;

        // 1: or, 2: and, 4: and-should
        final Map<String, Integer> map = new HashMap<>();
        map.put("&", 2);
        map.put("|", 1);
        map.put("&?", 4);

        // Unknown symbols map to -1, which both factory methods log and answer with null.
        final int symbolCode = map.getOrDefault(token.getSymbol(), -1);

        if (this.chunkMode) {
            treeNode = MergeTreeNodeFactory.createChunkOperatorNode(symbolCode, left, right, null, strategy);
        } else {
            treeNode = MergeTreeNodeFactory.createOperatorNode(symbolCode, left, right, null, strategy);
        }
        // Both children get the new node as parent. The cursor factory builds nodes only for codes
        // 1 and 2, so in non-chunk mode &? yields a null node here.
        right.setParent(treeNode);
        left.setParent(treeNode);
        return treeNode;
    }

    public final MergeTreeNode<?> createTermNode(TermOperand token) {
        // The term id is passed in the factory's node-type slot, and the factory then chooses the
        // leaf class by strategy type.
        int termId = token.getTermId();
        if (this.chunkMode) {
            return MergeTreeNodeFactory.createChunkPrefixOperatorNode(termId, null, null, null, strategy);
        }
        return MergeTreeNodeFactory.createPrefixOperatorNode(termId, null, null, null, strategy);
    }

    public final ScoreState createTermSource(List<QueryTermInfo> terms) {
        if (this.chunkMode) {
            return new TermWeightScorer(terms);
        } else {
            return new QueryTermWeights(terms);
        }
    }

    public void logTree(MergeTree<?> tree) {
        if (DmpLog.isApkInDebug()) {
            dumpTree(tree.getResultSet());
        }
    }
}
