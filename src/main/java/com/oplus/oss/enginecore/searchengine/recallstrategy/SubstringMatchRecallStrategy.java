/*
 * Recall step driven by a JSON parameter, which the constructor parses into a ParamEntity. recall
 * checks the context, gets a SelectionBuilder from RecallStrategyFactory, queries the index's
 * metadata and turns the cursor into a ResultList. An optional payload field adds a second column
 * whose values become the result payloads. The inherited keyword field caches the keyword, and the
 * inherited type is stamped on every result as its recall type.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.Arrays;
import java.util.List;

public class SubstringMatchRecallStrategy extends BaseRecallStrategy {

    private static final String TAG = "LikeRecallStrategy";
    public final ParamEntity paramEntity;

    /**
     * paramEntity is whatever GsonHelper returns; recall and getKeyword treat null as no
     * parameters.
     */
    public SubstringMatchRecallStrategy(String param) {
        this.paramEntity = GsonHelper.fromJson(param, ParamEntity.class);
    }

    @Override
    public String getKeyword() {
        // A null keyword is never effectively cached, so it is read again from the entity on each
        // call.
        if (this.keyword != null) {
            DmpLog.debug(TAG, "from cache , get keyword");
            return this.keyword;
        }
        if (this.paramEntity == null) {
            DmpLog.debug(TAG, "mParamEntity");
            this.keyword = null;
            return null;
        }
        this.keyword = this.paramEntity.getKeyword();
        return this.keyword;
    }

    /**
     * A type of -1 means no recall type, so readResults then leaves the recall types null.
     */
    public boolean hasRecallType() {
        return (this.type != -1);
    }

    @Override
    public ResultList recall(SearchContext searchContext) {
        // Each missing input, a non-positive index ID, or a builder with no arguments returns an
        // empty result instead of querying.
        if (this.paramEntity == null) {
            DmpLog.error(TAG, "mLikeParamEntity is null");
            return ResultList.createEmptyResultList();
        }
        if (searchContext == null) {
            DmpLog.error(TAG, "searchContext is null");
            return ResultList.createEmptyResultList();
        }
        SyntaxRequest syntaxRequest = searchContext.getSyntaxRequest();
        if (syntaxRequest == null) {
            DmpLog.error(TAG, "syntaxRequest is null, in searchContext");
            return ResultList.createEmptyResultList();
        }
        int resID = syntaxRequest.getIndexID();
        DmpLog.debug(TAG, "resID : " + resID + " , resource name : " + syntaxRequest.getIndex());
        if (resID <= 0) {
            DmpLog.error(TAG, "resource ID is invalid, in syntaxRequest");
            return ResultList.createEmptyResultList();
        }
        IndexConfig indexConfig = searchContext.getIndexConfig();
        if (indexConfig == null) {
            DmpLog.error(TAG, "indexConfig is null, in searchContext");
            return ResultList.createEmptyResultList();
        }
        RecallStrategyFactory factory = new RecallStrategyFactory();
        SelectionBuilder builder = factory.createStrategy(this.paramEntity, indexConfig);
        String selection = builder.getSelection();
        String[] selectionArgs = builder.getSelectionArgs();
        DmpLog.debugMaybeMasked(TAG, "selection = " + selection + " selectionArgs = " + Arrays.toString(selectionArgs), false);
        // An empty argument array means the builder produced no placeholder, so no query is run.
        if (selectionArgs.length <= 0) {
            DmpLog.error(TAG, "selection args is null");
            return ResultList.createEmptyResultList();
        }

        String payloadFieldName = this.paramEntity.getPayloadFieldName();
        short[] searchFieldIds = null;
        // Only a payload name that resolves to a store field adds its id to the query; an unknown
        // name is logged and the query runs with no extra field ids.
        if (!TextUtils.isEmpty(payloadFieldName)) {
            int fieldId = indexConfig.getStoreFieldId(payloadFieldName);
            if (fieldId != -1)
                searchFieldIds = new short[] { (short)fieldId };
            else
                DmpLog.error(TAG, "payloadFieldName is invalid");
        }

        DmpLog.debug(TAG, "searchFieldIds = " + Arrays.toString(searchFieldIds));
        Cursor cursor = DatabaseManager.getInstance().queryMetaWithOrder(resID, true, searchFieldIds, selection, selectionArgs);
        return readResults(cursor, payloadFieldName);
    }

    /**
     * Reads column 0 as the result id and, when a payload name is set, column 1 as the payload;
     * otherwise each payload is 1. The cursor is always closed, and any read error is rethrown as
     * DatabaseReadWriteException.
     */
    public ResultList readResults(Cursor cursor, String payloadFieldName) {
        if (cursor == null) {
            DmpLog.info(TAG, "like query result cursor is null");
            return ResultList.createEmptyResultList();
        }

        int count = cursor.getCount();
        // Arrays are sized once from getCount, and each row fills the slot at index.
        int[] results = new int[count];
        long[] payloads = new long[count];
        short[] recallTypes = null;
        if (hasRecallType()) {
            recallTypes = new short[count];
            Arrays.fill(recallTypes, this.type);
        }
        int index = 0;

        try {
            while (cursor.moveToNext()) {
                // result
                results[index] = cursor.getInt(0);
                payloads[index] = !TextUtils.isEmpty(payloadFieldName) ? cursor.getLong(1) : 1;
                ++index;
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5065);
        } finally {
            cursor.close();
        }
        return ResultList.createFromRaw(count, results).withPayloads(payloads).withRecallTypes(recallTypes);
    }

    /**
     * Gson target for the JSON parameter. SerializedName sets the JSON keys, so searchContent is
     * read from isSearchContent.
     */
    public static class ParamEntity {
        @SerializedName("fieldNames")
        private List<String> fieldNames;

        @SerializedName("fieldRelation")
        private FieldRelation fieldRelation;

        @SerializedName("keyword")
        private String keyword;

        @SerializedName("isSearchContent")
        private boolean searchContent;

        @SerializedName("payloadFieldName")
        private String payloadFieldName;

        @SerializedName("matchPattern")
        private MatchPattern matchPattern;

        /**
         * Stays 0 when the JSON omits it.
         */
        @SerializedName("sourceType")
        private int sourceType = 0;

        public List<String> getFieldNames() {
            return this.fieldNames;
        }

        public FieldRelation getFieldRelation() {
            return this.fieldRelation;
        }

        public String getKeyword() {
            return this.keyword;
        }

        public MatchPattern getMatchPattern() {
            return this.matchPattern;
        }

        public String getPayloadFieldName() { return this.payloadFieldName; }

        public boolean isSearchContent() {
            return searchContent;
        }

        public void setFieldNames(List<String> fieldName) {
            this.fieldNames = fieldName;
        }

        /**
         * A null or empty argument keeps the current list; otherwise it is replaced by a
         * fixed-size view of the array.
         */
        public void setFieldNames(String... fieldNames) {
            if (fieldNames != null && fieldNames.length != 0)
                this.fieldNames = Arrays.asList(fieldNames);
        }

        public void setFieldRelation(FieldRelation fieldRelation) {
            this.fieldRelation = fieldRelation;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public void setSearchContent(boolean searchContent) {
            this.searchContent = searchContent;
        }

        public void setMatchPattern(MatchPattern matchPattern) {
            this.matchPattern = matchPattern;
        }

        public void setSourceType(int sourceType) { this.sourceType = sourceType;}

        /**
         * The JSON strings Prefix, Suffix, Substring and TotalHit map onto these constants; all()
         * returns a fresh array on each call.
         */
        public enum MatchPattern {
            @SerializedName("Prefix")
            PREFIX,
            @SerializedName("Suffix")
            SUFFIX,
            @SerializedName("Substring")
            SUBSTRING,
            @SerializedName("TotalHit")
            TOTAL_HIT;

            public static MatchPattern[] all() {
                return new MatchPattern[] {
                        PREFIX, SUFFIX, SUBSTRING, TOTAL_HIT
                };
            }
        }

        /**
         * Read from the JSON as Or or And; relationOperator writes the constant name as the SQL
         * operator between field tests.
         */
        public enum FieldRelation {
            @SerializedName("Or")
            OR,
            @SerializedName("And")
            AND;

            public static FieldRelation[] all() {
                return new FieldRelation[] {
                        OR, AND
                };
            }
        }
    }
}
