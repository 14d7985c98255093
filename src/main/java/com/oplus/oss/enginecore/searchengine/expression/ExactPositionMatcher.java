/*
 * Decides whether a fixed number of index readers line up, by chasing cursor values round-robin
 * across them. The constructor rejects counts below one. matches demands exactly that many readers
 * and answers true at once for one. Otherwise it loops until the cursor held in first comes round
 * again or is exhausted.
 */
package com.oplus.oss.enginecore.searchengine.expression;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.BytesRefCursor;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.InternalSearchException;

public class ExactPositionMatcher implements Matcher {
    private static final String TAG = "ExactPositionMatcher";
    public int termCount;

    public ExactPositionMatcher(int termCount) {
        if (termCount < 1) {
            String msg = String.format("term num[%d] is illegal", termCount);
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 38);
        }
        this.termCount = termCount;
    }

    @Override
    public boolean matches(IndexReader... readers) {
        int termNum = 0;
        if (readers != null) {
            termNum = readers.length;
        }
        // A null or empty array counts as zero readers and throws, as does any count other than
        // termCount.
        if (termNum != termCount || termNum == 0) {
            String msg = String.format("docs num[%d] not equals to termNum[%d]", termNum, termCount);
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 38);
        }
        if (1 == termNum) {
            return true;
        }

        BytesRefCursor first = readers[0].getCursor(0);
        int nextDocID = 0;
        while (!first.isExhausted()) {
            nextDocID = (nextDocID + 1) % termNum;
            BytesRefCursor current = readers[nextDocID].getCursor(nextDocID);
            if (first == current) {
                return true;
            }
            int expect = first.getRemaining();
            // When current seeks exactly to first's value it agrees, so first stays the target;
            // otherwise current's new position becomes the target the remaining readers are tested
            // against.
            if (expect == current.seekAtLeast(expect)) {
                continue;
            }
            first = current;
        }
        return false;
    }
}
