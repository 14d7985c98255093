/*
 * Produces a TermList that holds only synonyms. Each analyzer term that has synonym entries is
 * replaced by those synonyms, placed at the original term's position with its importance and omit
 * flag.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.DASynTermInfo;
import com.search.dalib.DATermInfo;
import com.search.dalib.NlpResponse;
import com.search.queryparser.init.DAUtil;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class DefaultSynTextParser extends BaseTextParser {
    protected static final String TAG = DefaultSynTextParser.class.getSimpleName();

    /**
     * Returns null under the same failure conditions as BaseTextParser.analyze, and an empty
     * TermList when the analyzer gives no synonyms.
     */
    @Override
    public TermList analyze(String text, String field, boolean searchType, boolean sua, String comm, Bundle extra) {

        TermList termList = new TermList();
        if (TextUtils.isEmpty(text)) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!",
                    DefaultSynTextParser.class.getSimpleName()));
            return null;
        }

        DAUtil daUtil = mDaUtil;
        if (daUtil == null) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!",
                    DefaultSynTextParser.class.getSimpleName()));

            return null;
        }

        NlpResponse nr = daUtil.analyze(text, comm);
        if (nr == null) {
            QpLog.e(TAG, "mDaUtil nr is null" + "command is:" + comm);
            return null;
        }
        if (DataUtils.isListNullOrEmpty(nr.getTerms())) {
            QpLog.e(TAG, "mDaUtil nr is null" + "command is:" + comm);
            return null;
        }
        List<DATermInfo> dATermInfos = nr.getTerms();
        List<DASynTermInfo> dASynTermInfos = nr.getSynTerms();
        if (dATermInfos == null || DataUtils.isListNullOrEmpty(dATermInfos)) {
            QpLog.w(TAG, "Attention! mDaUtil analyze dATermInfos is null");
            return null;
        }
        if (dASynTermInfos == null || dASynTermInfos.isEmpty()) {
            QpLog.w(TAG, "Attention! mDaUtil analyze DASynTermInfos is null or empty");
            return termList;
        }
        // Every term is compared with every synonym entry, so a term with several synonyms yields
        // several entries. Example: term A at position 0 with entries A→B and A→C adds B and C,
        // both at position 0 and carrying A as their original. Terms with no match are left out.
        for (DATermInfo datermInfo : dATermInfos) {
            for (DASynTermInfo daSynTermInfo : dASynTermInfos) {
                if (daSynTermInfo.getOriTerm().equals(datermInfo.getTerm())) {
                    TermList.TermInfo term = termList
                            .addAndGetTerm(daSynTermInfo.getTerm(), datermInfo.getPos(), field, datermInfo.getImportance(), false, daSynTermInfo.getOriTerm());
                    if (term != null) {
                        term.setCanOmited(datermInfo.getCanOmit());
                    }
                }
            }
        }

        return termList;
    }
}
