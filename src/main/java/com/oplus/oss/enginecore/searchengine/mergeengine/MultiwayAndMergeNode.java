/*
 * Intersects the posting lists of several terms in a single node, an n-way AND, instead of
 * chaining binary nodes. The constructor builds a TermLeafNode per term and takes its list at
 * once, flagging the node empty as soon as a leaf yields null, so merge can return null without
 * work. merge then walks the lists round-robin with skipTo, keeps doc ids found in every list that
 * pass the matcher, and optionally attaches a score and payload. Every result row gets the same
 * hit-term mask built from this node's terms, since each kept doc is hit by all of them.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.dataloader.PayloadLoader;
import com.oplus.oss.enginecore.searchengine.expression.ExactPositionMatcher;
import com.oplus.oss.enginecore.searchengine.expression.Matcher;
import com.oplus.oss.enginecore.searchengine.recallstrategy.AbstractInvRecallStrategy;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;

import java.util.List;

public class MultiwayAndMergeNode implements MergeTreeNode<ChunkRecord>
{
    public ChunkRecord[] leafLists;
    public TermLeafNode[] leaves;

    public MergeTreeNode<ChunkRecord> parentNode;

    public ChunkRecord result;
    public AbstractInvRecallStrategy strategy;
    public final SearchContext context;
    public final Scorer scorer;
    public final Matcher matcher;

    public final int termCount;
    public int fieldBytes;
    /**
     * One mask row with a bit for each of this node's terms, handed out by getEncodedBytes.
     */
    public final byte[] termBytes;

    /**
     * Scratch array reused by matches, holding one decoded reader per list.
     */
    public final IndexReader[] matchDocs;

    public final PayloadLoader payloadLoader;

    public final boolean hasScorer;
    public final boolean hasPayload;

    public final List<Integer> terms;

    /**
     * Set by createLeaves when any term's list is null, which makes the intersection empty.
     */
    public boolean empty;


    public MultiwayAndMergeNode(List<Integer> terms, Matcher matcher,
            AbstractInvRecallStrategy strategy)
    {
        // A null or empty terms list gives a count of 0, which is rejected just below with error
        // code 38.
        if (terms == null) {
            this.termCount = 0;
        }
        else {
            this.termCount = terms.size();
        }
        if (termCount < 1) {
            String msg = "MultiwayAndMergeTreeNode terms num["+ termCount + "] is illegal";
            DmpLog.error("MultiwayAndMergeTreeNode", msg);
            throw new InternalSearchException(msg, 38);
        }
        this.matcher = matcher;

        this.matchDocs = new IndexReader[termCount];
        this.terms = terms;
        this.strategy = strategy;
        this.context = SearchContextHolder.getContext();

        SyntaxRequest syntaxRequest = context.getSyntaxRequest();

        this.scorer = strategy.getScorer();
        this.payloadLoader = syntaxRequest.getPayloadLoader();

        this.hasScorer = scorer != null;
        this.hasPayload = payloadLoader != null;

        // The width comes from the strategy's whole term list, with the highest bit index at
        // size-1, not from just this node's terms.
        this.fieldBytes = HitTermBitUtils.bytesNeededForBits(strategy.getTerms().size() - 1);

        // A row count of 1 yields a single mask row.
        this.termBytes = HitTermBitUtils.combineHitTerms(terms, 1, fieldBytes);

        // Leaves are created and their postings taken during construction, before merge is ever
        // called.
        createLeaves(terms);
    }

    @Override
    public int getBitWidth() {
        return fieldBytes;
    }

    @Override
    public byte[] getEncodedBytes() {
        if (empty) {
            throw new InternalSearchException("this function should not been called when term node empty", 38);
        }
        return termBytes;
    }

    @Override
    public String getOperatorSymbol()
    {
        StringBuilder stringBuilder = new StringBuilder();
        // Lists term positions 0..termCount-1 rather than term values; three terms give
        // "&(0,1,2,matcher=...)".
        for (int index = 0; index  < this.termCount; ++index) {
            stringBuilder.append(index);
            stringBuilder.append(",");
        }
        return "&("+ stringBuilder +"matcher=" + matcher.toString() + ")";
    }

    /**
     * A multiway node has no binary children, so both getters return null and both setters throw.
     */
    @Override
    public MergeTreeNode<ChunkRecord> getLeft() {
        return null;
    }

    @Override
    public MergeTreeNode<ChunkRecord> getNode() {
        return this;
    }

    @Override
    public MergeTreeNode<ChunkRecord> getParent() {
        return parentNode;
    }

    @Override
    public MergeTreeNode<ChunkRecord> getRight() {
        return null;
    }

    @Override
    public MergeTreeNode<ChunkRecord> getTree() {
        return this;
    }

    @Override
    public void resetAll() {
        // nothing to reset for this node
    }

    @Override
    public void setLeft(MergeTreeNode<ChunkRecord> node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setParent(MergeTreeNode<ChunkRecord> node) {
        parentNode = node;
    }

    @Override
    public void setRight(MergeTreeNode<ChunkRecord> node) {
        throw new UnsupportedOperationException();
    }


    public final void createLeaves(List<Integer> terms)
    {
        if (terms == null || terms.size() == 0) {
            throw new InternalSearchException("create leafs fail, terms is empty", 38);
        }
        this.leafLists = new ChunkRecord[termCount];
        leaves = new TermLeafNode[termCount];

        for (int i = 0; i < termCount; i++) {
            // Each leaf gets this node as its parent, and its merge returns the list it already
            // holds.
            leaves[i] = new TermLeafNode(terms.get(i), null, null, this, context, strategy);
            leafLists[i] = leaves[i].merge();
            // Stops at the first missing list, so later leaves and leafLists entries stay null;
            // length and merge check empty before touching them.
            if (leafLists[i] == null) {
                empty = true;
                return ;
            }
        }
    }

    @Override
    public ChunkRecord merge() {
        if (empty) {return null;}

        // With a single term, its list is returned as is, without the matcher check or mask
        // rebuild.
        if (1 == termCount) {
            return leafLists[0];
        }
        long before = System.currentTimeMillis();

        MergedInvList invList = this.mergeTerms();

        long after = System.currentTimeMillis();
        int length = invList.getLength();
        DmpLog.info("MultiwayAndMergeTreeNode",
                "multi way merge[" + terms +
                        "] cost :" + (after - before) + "; result length = [" + length +"]");
        if (length == 0) {
            return null;
        }
        // Writes length identical rows, one per result, each with the bits of all this node's
        // terms.
        invList.setFieldMasks(HitTermBitUtils.combineHitTerms(terms,
                length, fieldBytes));

        result = (invList.getLength() > 0) ? invList : null;
        return result;
    }

    @Override
    public int length() {
        if (empty) { return 0;}
        // The shortest leaf length bounds the intersection size and serves as the result capacity.
        int length = leaves[0].length();
        for (int i = 1; i < leaves.length; i++) {
            int len = leaves[i].length();
            if (length > len) {
                length = len;
            }
        }
        return length;
    }

    /**
     * A null matcher accepts everything. Otherwise the current entry of every list is decoded, so
     * all lists must sit on the same doc.
     */
    public final boolean matches(ChunkRecord[] lists, Matcher matcher2) {
        if (matcher2 == null) {return true;}
        if (lists.length != matchDocs.length) {
            String format = String.format("match fail, invLists length[%d] not equal to " +
                            "matchDocs length[%d]",
                    lists.length, matchDocs.length);
            throw new InternalSearchException(format, 38);
        }
        for (int i = 0; i < lists.length; i++) {
            matchDocs[i] = lists[i].decodeCurrent();
        }
        return matcher2.matches(matchDocs);
    }

    public final MergedInvList mergeTerms() {
        MergedInvList rst = new MergedInvList(length(), getBitWidth(), hasScorer, hasPayload);
        int cursor = 0;
        // The same tmpDoc is reused for every hit, because append copies its fields into the
        // arrays.
        MergeDoc tmpDoc = new MergeDoc();

        for (ChunkRecord l : leafLists) {
            l.moveToFirst();
        }

        for (int i = 0; i < leafLists.length; i++) {
            DmpLog.debug("MultiwayAndMergeTreeNode", "invlist[" + i + "] length = [" +
                    leafLists[i].getLength() + "]");
        }

        ChunkRecord p = leafLists[0];  // start with first term
        // p holds the candidate doc, and cursor cycles through the lists, skipping each other list
        // q to at least that doc. If cursor comes back to p's own list, every list agreed. Example
        // with A [2,5,9], B [5,9], C [1,9]: candidate 2 moves to B at 5, C skips to 9, A and B
        // both land on 9, C is reached again, 9 is appended, and C runs out.
        while (p.currentDocId() != Integer.MAX_VALUE) {
            int current = p.currentDocId();
            // -1 means p's list is empty or not started.
            if (-1 == current) {
                DmpLog.error("MultiwayAndMergeTreeNode", "docID is invalid, should not happen.");
                break;
            }

            // round-robin
            cursor++;
            cursor %= termCount;

            ChunkRecord q = leafLists[cursor];
            if (p == q) {
                // On a rejection only p advances; the other lists then skip forward to p's new
                // doc.
                if (!matches(leafLists, matcher)) {
                    p.moveToNext();
                    continue;
                }

                if (hasScorer) {
                    double score = computeScore(terms, leafLists);
                    tmpDoc.setScore(score);
                }

                if (hasPayload) {
                    // The payload is read from p's current entry, which every list shares at this
                    // point.
                    IndexReader indexReader = p.decodeCurrent();
                    long payload = payloadLoader.getPayload(indexReader);
                    tmpDoc.setPayload(payload);
                }

                tmpDoc.setDocId(current);
                rst.append(tmpDoc);
                p.moveToNext();
            }
            else {
                int moveTo = q.skipTo(current);
                if (current == moveTo) {
                    continue;
                }
                // Once any list is exhausted, no further common doc can exist.
                if (-1 == moveTo) {
                    break;
                }
                // q is now beyond the candidate, so its doc becomes the new candidate; cursor
                // stays on q, and the next round starts with the list after it.
                p = q;
            }
        }
        return rst;
    }


    public final double computeScore(List<Integer> terms,
                                ChunkRecord[] prevResults) {
        // scoring is only supported together with an exact position matcher
        Matcher m = matcher;
        // With an ExactPositionMatcher the score is always 0; any other matcher, null included,
        // throws, so a scorer without that matcher fails the merge.
        if (m != null && (m instanceof ExactPositionMatcher)) {
            return 0;
        }
        else {
            throw new InternalSearchException(
                    "we only support exact position matcher for now, no need to calculate score", 38);
        }
    }
}
