/*
 * Holds one NEAR operand, built from the text inside NEAR(...): a list of term IDs, a window
 * distance and a keep-order flag. getFromParam splits the comma list and takes the last two
 * entries as the keep-order flag and the distance, and the rest as $-prefixed term IDs. validParam
 * then checks them against the query terms and the index configuration from SearchContextHolder.
 * getMatcher turns a validated symbol into an ExactPositionMatcher when its shape is supported.
 */
package com.oplus.oss.enginecore.searchengine.expression;

import androidx.annotation.Keep;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Keep
public class NearSymbol implements ExpressionElement {
    public static final String NEAR_OPERAND_STRING = "NEAR";

    private static final String TAG = "NearSymbol";

    private static final String KEEP_ORDER_FALSE = "false";
    private static final String KEEP_ORDER_TRUE = "true";
    private static final String SEPARATOR = ",";

    private static final int MIN_PARAM_LENGTH = 3;
    private static final int MAX_EDIT_DISTANCE = 50;

    /**
     * Term IDs in the order written; validParam requires each to index into the query's term info
     * list.
     */
    private final List<Integer> mTermIDs;
    private final int mWindowDistance;
    private final boolean mKeepOrder;

    public NearSymbol(List<Integer> termIDs, int windowDistance, boolean keepOrder) {
        this.mTermIDs = termIDs;
        this.mWindowDistance = windowDistance;
        this.mKeepOrder = keepOrder;
    }

    public List<Integer> getTermIDs() {
        return this.mTermIDs;
    }

    public int getWindowDistance() {
        return this.mWindowDistance;
    }

    public boolean isKeepOrder() {
        return this.mKeepOrder;
    }

    /**
     * Every malformed parameter throws IllegalRequestArgumentException instead of returning null.
     * For $0,$1,true,2 the distance is 2, keepOrder is true and the term IDs are 0 and 1.
     */
    public static NearSymbol getFromParam(String params,
            List<QueryTermInfo> termInfos) {
        // String.split drops trailing empty entries, so a trailing comma does not add a parameter.
        String[] paramSplit = params.split(SEPARATOR);
        List<Integer> termID = new ArrayList<>();
        int windowDistance;
        boolean keepOrder;
        int paramLen = paramSplit.length;
        // paramSplit's length must >= MIN_PARAM_LENGTH;
        if (paramLen < MIN_PARAM_LENGTH) {
            throw new IllegalRequestArgumentException("NearSymbol"
                + "params length is illegal!" + " param length check, total param = ["
                + params + "]", 2);
        } else {
            // Only term entries are trimmed, so a space around the flag or the distance, as in
            // true, 2, fails the exact comparison or the parse.
            String distance = paramSplit[paramLen - 1];
            String keepOrderString = paramSplit[paramLen - 2];
            // false, do not keep order; true, keep order;
            // any other value is illegal and throws an IllegalRequestArgumentException;
            if (KEEP_ORDER_FALSE.equals(keepOrderString)) {
                keepOrder = false;
            } else if (KEEP_ORDER_TRUE.equals(keepOrderString)) {
                keepOrder = true;
            } else {
                throw new IllegalRequestArgumentException("NEAR operator do not have keep order param!"
                    + " order check, total param = [" + params + "]",
                    2);
            }
            // distance must be a INT, can not be smaller than terNum;
            try {
                windowDistance = Integer.parseInt(distance);
            } catch (NumberFormatException e) {
                throw new IllegalRequestArgumentException("NearSymbol"
                    + "get distance failed!"
                    + " distance check, total param = ["
                    + params + "]", 2);
            }
            // params before keepOrder and distance are term params
            for (int i = 0; i < paramLen - 2; i++) {
                String termParams;
                int tempTermID;
                try {
                    termParams = paramSplit[i].trim();
                    if (termParams.startsWith(ExpressionAnalyzer.TERM_QUERY_PREFIX)) {
                        // A bare $ leaves an empty string, which fails parseInt and lands in the
                        // catch below; the exception thrown for a missing prefix is not a
                        // NumberFormatException and passes through unchanged.
                        tempTermID = Integer.parseInt(termParams.substring(1));
                        termID.add(tempTermID);
                    } else {
                        throw new IllegalRequestArgumentException("NearSymbol"
                            + "termIdParam = [ "
                            + termParams + "]" + "do not start with ["
                            + ExpressionAnalyzer.TERM_QUERY_PREFIX
                            + "], term_id check, total param = ["
                            + params + "]",
                            2);
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalRequestArgumentException("NearSymbol"
                        + "get term id failed! number format check, total param = ["
                        + params + "]", 2);
                }
            }
        }

        // Structurally valid parameters can still fail here on term range, field setup or
        // distance.
        if (!validParam(keepOrder, termID, windowDistance, termInfos)) {
            throw new IllegalRequestArgumentException("NEAR operator param illegal! last check, total param = ["
                + params + "]", 2);
        }
        return new NearSymbol(termID, windowDistance, keepOrder);
    }

    /**
     * Rejects a repeated term ID, an ID outside termInfos, or one whose field has no search config
     * or does not use positions; an ID is remembered only after passing all checks. The distance
     * must then be at least the number of terms and below MAX_EDIT_DISTANCE, so two terms allow 2
     * through 49.
     */
    private static boolean validParam(boolean keepOrder, List<Integer> termIDs, int distance, List<QueryTermInfo> termInfos) {
        IndexConfig indexConfig = SearchContextHolder.getContext().getIndexConfig();
        Set<Integer> existTermID = new HashSet<>();
        for (Integer termID : termIDs) {
            if (existTermID.contains(termID)) {
                DmpLog.error(TAG, "term id has a duplicate, which is illegal");
                return false;
            } else if (termID < 0 || termID >= termInfos.size()) {
                DmpLog.error(TAG, String.format("term id[%d] is illegal", termID));
                return false;
            } else {
                String fieldName = termInfos.get(termID).getField();
                SearchFieldConfig searchFieldConfig = indexConfig.getSearchFieldConfig(fieldName);
                if (searchFieldConfig == null) {
                    DmpLog.error(TAG, String.format("fieldName[%s] has no config", fieldName));
                    return false;
                }
                if (!searchFieldConfig.usePosition()) {
                    DmpLog.error(TAG, String.format("fieldName[%s] has no position", fieldName));
                    return false;
                }
                existTermID.add(termID);
            }
        }
        if (distance < termIDs.size() || distance >= MAX_EDIT_DISTANCE) {
            DmpLog.error(TAG, String.format("distance[%d] is not allowed, termID size[%d]", distance, termIDs.size()));
            return false;
        }
        return true;
    }

    /**
     * Only the ordered case whose window equals the term count is supported: $0,$1,true,2 yields a
     * two-reader ExactPositionMatcher, while distance 3 or keepOrder false throws
     * InternalSearchException.
     */
    public Matcher getMatcher() {
        if (!mKeepOrder || mWindowDistance != mTermIDs.size()) {
            String msg = String.format("unSupport matcher[%s]", this);
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 38);
        }
        return new ExactPositionMatcher(mTermIDs.size());
    }

    @Override
    public String toString() {
        // Serialises the fields to JSON through GsonHelper; getMatcher's error message uses this
        // text.
        return GsonHelper.toJson(this);
    }
}
