/*
 * Recalls recorder documents whose display_nameCom matches the keyword, or whose highlight matches
 * it when highlightType is 2, and gives "date_modified" as the primary field.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.config.OSSConfig;

public class RecorderLikeRecallStrategy extends AbstractLikeRecallStrategy {
    @Override
    public String getPrimaryField() {
        return "date_modified";
    }

    @Override
    public int getIndexId() {
        return OSSConfig.getInstance().getResourceId("recorder");
    }

    @Override
    public String getFieldName() {
        return "(" + buildLikeClause("display_nameCom") + " OR " + "(highlightType = 2 AND " + buildLikeClause("highlight") + "))";
    }

    @Override
    public String[] buildKeywordArgs(String keyword) {
        // Returns two copies of the pattern, one for each LIKE placeholder in getFieldName, in
        // clause order; the keyword "memo" becomes "%memo%".
        String pattern = "%" + keyword + "%";
        return new String[]{pattern, pattern};
    }
}
