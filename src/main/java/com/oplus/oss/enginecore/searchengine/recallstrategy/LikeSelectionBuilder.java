/*
 * Builds a WHERE clause in the constructor that tests each resolved store field with LIKE ...
 * ESCAPE '!', joined by the requested relation. It can add the same test on highlight content. The
 * keyword is escaped once and then shaped by the supplied LikePatternFormatter. That single
 * pattern fills every argument slot, so all placeholders bind the same value. The getters return
 * the fields as built.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;

import java.util.Arrays;
import java.util.List;

public class LikeSelectionBuilder implements SelectionBuilder {

    private static final String TAG = "LikeSelectionBuilder";

    public String selection;

    public String[] selectionArgs;

    public LikeSelectionBuilder(SubstringMatchRecallStrategy.ParamEntity paramEntity, IndexConfig indexConfig, LikePatternFormatter likePattern) {
        List<String> fieldNames = paramEntity.getFieldNames();
        StringBuilder stringBuilder = new StringBuilder();
        String fieldRelation = relationOperator(paramEntity.getFieldRelation());
        stringBuilder.append("(");
        int fieldCounter = 0;
        // Fields missing from the store config, or lacking a field config, are logged and skipped;
        // they add neither clause text nor an argument.
        for (String fileName : fieldNames) {
            DmpLog.debug(TAG, "handling fileName = " + fileName);
            int fieldID = indexConfig.getStoreFieldId(fileName);
            if (-1 == fieldID) {
                DmpLog.error(TAG, "fieldName = " + fileName + " , in store field be invalid");
                continue;
            }
            IFieldConfig iFieldConfig = indexConfig.getFieldConfig(fieldID);
            if (iFieldConfig == null) {
                DmpLog.error(TAG, "fieldName = " + fileName + " , field config does not exist");
                continue;
            }
            String likeName = iFieldConfig.getFieldName();
            StoreFieldConfig storeFieldConfig = (StoreFieldConfig)iFieldConfig;
            int fieldNameType = storeFieldConfig.getFieldNameType();
            // Name type 3 redirects the test to the column carrying the Com suffix; the cast
            // assumes the config is a StoreFieldConfig.
            if (fieldNameType == 3)
                likeName = likeName + "Com";
            if (fieldCounter > 0) {
                stringBuilder.append(fieldRelation);
            }
            stringBuilder.append("(");
            stringBuilder.append(buildEscapedLike(likeName));
            stringBuilder.append(")");
            ++fieldCounter;
        }
        // The content test gets an extra pair of parentheses only when field tests come before it,
        // so the relation joins the whole highlightType AND highlight group.
        if (paramEntity.isSearchContent()) {
            if (fieldCounter > 0) {
                stringBuilder.append(" " + fieldRelation);
                stringBuilder.append(" (");
            }
            stringBuilder.append("( ");
            stringBuilder.append("highlightType");
            stringBuilder.append(" = ");
            stringBuilder.append(2);
            stringBuilder.append(" ) AND ( ");
            stringBuilder.append(buildEscapedLike("highlight"));
            stringBuilder.append(")");
            if (fieldCounter > 0)
                stringBuilder.append(")");
            ++fieldCounter;
        }
        stringBuilder.append(")");
        selection = stringBuilder.toString();
        if (fieldCounter < 1) {
            selectionArgs = new String[0];
        } else {
            String keyword = paramEntity.getKeyword();
            // Escaping happens before formatting, so the % the formatter adds stays a wildcard;
            // with ContainsPatternFormatter, keyword 50% becomes %50!%%.
            keyword = escapeLikeKeyword(keyword);
            selectionArgs = new String[fieldCounter];
            Arrays.fill(selectionArgs, likePattern.formatPattern(keyword));
        }
        DmpLog.debugMaybeMasked(TAG, "mSection = " + selection + " , mSelectionArgs = " + Arrays.toString(selectionArgs), false);
    }

    @Override
    public String[] getSelectionArgs() {
        return this.selectionArgs;
    }

    @Override
    public String getSelection() {
        return this.selection;
    }
}
