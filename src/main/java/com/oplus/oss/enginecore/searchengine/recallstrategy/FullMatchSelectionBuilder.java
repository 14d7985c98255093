/*
 * Builds a parenthesised SQL WHERE clause and its bound arguments once, in the constructor. The
 * clause compares each resolved store field with the keyword for exact equality, ignoring case,
 * and can add a LIKE test on highlight content. Field names come from the index config, and the
 * field tests are joined with the requested relation. Arguments line up one per placeholder in
 * clause order, so the clause text and the array must change together. The getters only return the
 * precomputed pair.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;

import java.util.Arrays;
import java.util.List;

public class FullMatchSelectionBuilder implements SelectionBuilder {

    private static final String TAG = "FullMatchSelectionBuilder";

    public final String[] selectionArgs;

    public final String selection;

    /**
     * Example: fields [a, b], relation OR, content search on, keyword x_y gives ((UPPER(a) =
     * UPPER(?)) OR (UPPER(b) = UPPER(?))  OR (( highlightType = 2 ) AND ( highlight LIKE ? ESCAPE
     * '!'))) with arguments [x_y, x_y, %x!_y%].
     */
    public FullMatchSelectionBuilder(SubstringMatchRecallStrategy.ParamEntity paramEntity, IndexConfig indexConfig) {
        List<String> fieldNames = paramEntity.getFieldNames();
        StringBuilder stringBuilder = new StringBuilder();
        String fieldRelation = relationOperator(paramEntity.getFieldRelation());
        stringBuilder.append("(");
        int fieldCounter = 0;
        for (String fieldName : fieldNames) {
            DmpLog.debug(TAG, "handling fieldName = " + fieldName);
            int fieldID = indexConfig.getStoreFieldId(fieldName);
            // Unknown fields are logged and skipped without adding a placeholder, so they add no
            // argument either.
            if (-1 == fieldID) {
                DmpLog.error(TAG, "fieldName = " + fieldName + " , in store field be invalid");
                continue;
            }
            IFieldConfig iFieldConfig = indexConfig.getFieldConfig(fieldID);

            if (iFieldConfig == null) {
                DmpLog.error(TAG, "fieldName = " + fieldName + " , field config does not exist");
                continue;
            }
            String likeName = iFieldConfig.getFieldName();
            // The cast assumes every resolved config is a StoreFieldConfig; name type 3 moves the
            // comparison to the column with the Com suffix.
            StoreFieldConfig storeFieldConfig = (StoreFieldConfig)iFieldConfig;
            int fieldNameType = storeFieldConfig.getFieldNameType();
            if (fieldNameType == 3) {
                likeName = likeName + "Com";
            }
            if (fieldCounter > 0) {
                stringBuilder.append(fieldRelation);
            }
            stringBuilder.append("(");
            stringBuilder.append(buildUpperEquals(likeName));
            stringBuilder.append(")");
            ++fieldCounter;
        }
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
        // With no usable field and no content search the clause is just () and the argument array
        // is empty.
        if (fieldCounter < 1) {
            this.selectionArgs = new String[0];
        } else {
            String keyword = paramEntity.getKeyword();
            this.selectionArgs = new String[fieldCounter];
            Arrays.fill(this.selectionArgs, keyword);
            if (paramEntity.isSearchContent()) {
                // Only the last argument, which binds the highlight LIKE, is escaped with ! and
                // wrapped in %; the equality arguments keep the raw keyword.
                this.selectionArgs[fieldCounter - 1] = "%" + escapeLikeKeyword(keyword) + "%";
            }
        }
        DmpLog.debugMaybeMasked(TAG, "mSection = " + this.selection + " , mSelectionArgs = " + Arrays.toString(this.selectionArgs), false);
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
