/*
 * Recalls file documents by matching the keyword with LIKE clauses against the single titleCom
 * column, and gives "lastModified" as the primary field. The parent class builds the clauses and
 * their patterns from searchColumns, so the number of clauses and the number of patterns stay
 * equal.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.text.TextUtils;

import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

public class FileLikeRecallStrategy extends AbstractLikeRecallStrategy {

    /**
     * buildKeywordArgs makes one pattern per entry here, so adding a column also adds one
     * placeholder argument.
     */
    public static final String[] searchColumns = new String[]{"titleCom"};

    @Override
    public String getPrimaryField() {
        return "lastModified";
    }

    @Override
    public int getIndexId() {
        return OSSConfig.getInstance().getResourceId("file");
    }

    @Override
    public String getFieldName() {
        return buildLikeClauses(searchColumns);
    }

    @Override
    public String[] buildKeywordArgs(String keyword) {
        return buildPatterns(keyword, searchColumns.length);
    }

    @Override
    public ResultList recall(SearchContext context) {
        String keyword = context.getSyntaxRequest().getKeyword();
        // A null or empty keyword returns null without querying, not an empty result list.
        if (TextUtils.isEmpty(keyword) || keyword.length() < 1) {
            return null;
        }
        return super.recall(context);
    }
}
