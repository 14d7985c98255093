/*
 * Base for recall strategies that find documents by SQL LIKE substring matching. init resolves the
 * matched column and the stored fields to read back. recall escapes the request keyword, lets the
 * subclass build the LIKE arguments and queries DatabaseManager, and generateResultList turns the
 * cursor into doc IDs with scores. init must run before recall, since column and storeFieldIds are
 * only set there.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.database.Cursor;
import android.text.TextUtils;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractLikeRecallStrategy extends BaseRecallStrategy {

    public String column;

    /** 查询时附加读取的存储字段ID */
    public List<Short> storeFieldIds;
    /**
     * Cursor column that holds the score. It stays -1, so every hit scores 1, unless init finds
     * the primary field.
     */
    public int scoreColumnIndex = -1;

    /**
     * Escaped with "!" in this order. "!" must come first, or the escape characters added for "%"
     * and "_" would be escaped again.
     */
    public static final String[] SPECIAL_CHARS = new String[] { "!", "%", "_"};

    public abstract String getFieldName();

    public abstract int getIndexId();

    public abstract String getPrimaryField();

    public String[] getExtraFields() {
        return null;
    }

    public String buildLikeClause(String column) {
        // Example: column "title" gives "title LIKE ? ESCAPE '!'", matching the "!" escaping done
        // in recall.
        return column + " LIKE ? ESCAPE '" + "!" + "'";
    }

    /**
     * Example: columns a and b give "(a LIKE ? ESCAPE '!' OR b LIKE ? ESCAPE '!')"; no columns
     * give "()".
     */
    public String buildLikeClauses(String... columns) {
        StringBuilder clauseBuilder = new StringBuilder();
        clauseBuilder.append("(");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                clauseBuilder.append(" OR ");
            }
            clauseBuilder.append(buildLikeClause(columns[i]));
        }
        clauseBuilder.append(")");
        return clauseBuilder.toString();
    }

    /**
     * Wraps the keyword in "%" for a contains-match, giving one identical argument per column.
     */
    public String[] buildPatterns(String keyword, int numColumns) {
        String[] likePatterns = new String[numColumns];
        for (int i = 0; i < numColumns; i++) {
            likePatterns[i] = "%" + keyword + "%";
        }
        return likePatterns;
    }

    public abstract String[] buildKeywordArgs(String keyword);

    @Override
    public ResultList generateResultList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        int rowNum = cursor.getCount();
        int[] docIDs = new int[rowNum];
        long[] scores = new long[rowNum];

        short[] recallTypes = new short[rowNum];
        Arrays.fill(recallTypes, type);
        int index = 0;

        try {
            while (cursor.moveToNext()) {
                docIDs[index] = cursor.getInt(DOC_ID_INDEX);
                // Arrays are sized from getCount before reading, so each row fills the next slot.
                scores[index] = scoreColumnIndex >= 0 ? cursor.getLong(scoreColumnIndex) : 1L;
                index += 1;
            }
        } catch (Exception e) {
            // Read failures become a DatabaseReadWriteException with code 5010, and finally closes
            // the cursor in either case.
            throw new DatabaseReadWriteException(e, 5010);
        } finally {
            cursor.close();
        }

        ResultList resultList = ResultList.createFromRaw(rowNum, docIDs);

        return resultList.withPayloads(scores).withRecallTypes(recallTypes);
    }

    public void init() {
        column = getFieldName();
        String primaryFiled = getPrimaryField();
        String[] extraFields = getExtraFields();

        // Store fields are resolved only when there is a primary field or a list of extra fields,
        // and ids of -1 are skipped. The primary field's id is added first, so it is the column
        // right after the doc ID, which is why column 1 serves as the score.
        if (!TextUtils.isEmpty(primaryFiled) || extraFields != null) {
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(getIndexId());
            storeFieldIds = new ArrayList<>();
            int fieldId = indexConfig.getStoreFieldId(primaryFiled);
            if (fieldId != -1) {
                storeFieldIds.add((short) fieldId);
                // primaryField 列作为打分列读取
                scoreColumnIndex = 1;
            }
            if (extraFields != null) {
                for (String field : extraFields) {
                    fieldId = indexConfig.getStoreFieldId(field);
                    if (fieldId != -1) {
                        storeFieldIds.add((short) fieldId);
                    }
                }
            }
        }
    }

    @Override
    public ResultList recall(SearchContext searchContext) {
        int indexId = searchContext.getSyntaxRequest().getIndexID();
        String keyword = searchContext.getSyntaxRequest().getKeyword();
        // The unescaped keyword is kept on the strategy for getKeyword.
        this.keyword = keyword;

        // 查询值中存在特殊字符( % 等), 对查询参数进行转义
        if (!TextUtils.isEmpty(keyword)) {
            for (String specialChar : SPECIAL_CHARS) {
                // Example: "50%_off!" becomes "50%_off!!", then "50!%_off!!", then "50!%!_off!!".
                keyword = keyword.replace(specialChar, "!" + specialChar);
            }
        }
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug("AbstractLikeRecallStrategy", "keyword escape, origin[" + searchContext.getSyntaxRequest().getKeyword() + "], new[" + keyword + "]");
        }
        String[] keywordArgs = buildKeywordArgs(keyword);
        short[] fieldIds = null;
        // fieldIds stays null when init resolved no store fields.
        if (storeFieldIds != null) {
            fieldIds = new short[storeFieldIds.size()];
            for (int i = 0; i < storeFieldIds.size(); i++) {
                fieldIds[i] = storeFieldIds.get(i);
            }
        }

        Cursor cursor = DatabaseManager.getInstance().queryMetaWithOrder(indexId, true, fieldIds, column, keywordArgs);
        return generateResultList(cursor);
    }

}
