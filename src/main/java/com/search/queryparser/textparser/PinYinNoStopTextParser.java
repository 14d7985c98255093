/*
 * Indexes text by pinyin readings under the recorder-index command. analyzeIndex does no
 * normalization of its own and hands the text straight to the base split routine, passing
 * isNormalized along. The overridden five-argument SplitAndAnalyzeIndex sends text to the
 * inherited mDaUtil analyzer with the given command and adds each reading of each returned term to
 * the supplied list.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.DATermInfo;
import com.search.dalib.NlpResponse;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.List;

public class PinYinNoStopTextParser extends BaseTextParser {
    private static final String TAG = PinYinNoStopTextParser.class.getSimpleName();
    private static final String COMMAND = "COMMAND_RECORDER_INDEX";

    public PinYinNoStopTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]", PinYinTextParser.class.getSimpleName()));
    }
    
    /**
     * Returns a three-way Boolean: null when the text is empty or mDaUtil is unset, false when the
     * analyzer gives no response, and true otherwise, even if the response holds no terms.
     * isNormalized is not read.
     */
    @Override
    public Boolean SplitAndAnalyzeIndex(IndexTermList list, String text,
                                        boolean isNormalized, String command, int offset) {
        if (TextUtils.isEmpty(text)) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!", PinYinTextParser.class.getSimpleName()));
            return null;
        }
        QpLog.d(TAG, "this time the offset = " + offset);
        if (null == mDaUtil) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!", PinYinTextParser.class.getSimpleName()));
            return null;
        }
        NlpResponse nr = mDaUtil.analyze(text, command);
        if (null == nr) {
            QpLog.w(TAG, "mDaUtil nr is null");
            return false;
        }
        List<DATermInfo> dATermInfos = nr.getTerms();
        QpLog.d(TAG, "mDaUtil analyze-------->start,dATermInfos:" + dATermInfos);

        if (null != dATermInfos) {
            for (DATermInfo dATermInfo : dATermInfos) {
                QpLog.d(TAG, "analyze: " + dATermInfo.getTerm());

                List<String> pinyins = dATermInfo.getPinyinList();
                int pos = dATermInfo.getPos();

                // Every reading of a term is added at the same position plus offset; a term at 3
                // with offset 5 and readings "le" and "yue" adds both at 8, each counted
                // separately.
                for (String pinyin : pinyins)
                    list.addTerm(pinyin, pos + offset);
            }
        }
        return true;
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean isNormalized,
                                      Bundle extras) {
        return super.SplitAndAnalyzeIndex(text, isNormalized, COMMAND);
    }
}
