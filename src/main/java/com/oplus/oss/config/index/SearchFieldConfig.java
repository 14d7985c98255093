/*
 * Describes one search field as Gson reads it: name, type name, nullability, text parser,
 * tokenizer list, source and a maximum position. IndexCoreConfig.init assigns its id, and
 * IndexCoreConfig checks it through validConfig, which also fills a default tokenizer. The numeric
 * type is resolved lazily from the type name, and position handling is on only when maxPosition is
 * positive.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.InnerTypeConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchFieldConfig implements IFieldConfig {
    private static final String TAG = "SearchFieldConfig";
    public static final String UNUSED_FIELD = "__unused_field__";

    /**
     * 字段编号
     */
    private int mField = -1;

    /**
     * 字段名
     */
    @SerializedName("field") public String mFieldName; // 检索字段名

    /**
     * Numeric type id, -1 until getFieldType resolves it.
     */
    private int mType = -1;

    /**
     * 是否允许为空
     */
    @SerializedName("nullable") public boolean mNullable = true;

    /**
     * 字段类型名
     */
    @SerializedName("type") public String mTypeName;

    /**
     * 分词字段
     */
    @SerializedName("textParser") private String mTextParser;

    /**
     * 分词器名称
     */
    @SerializedName("tokenizers")
    private List<String> mTokenizers = new ArrayList<>();

    /**
     * 字段来源
     */
    @SerializedName("source") private String mSource;

    /**
     * 字段位置的最大值
     */
    @SerializedName("maxPosition") private int mMaxPosition; // 最大位置值，如果不大于0不处理位置

    @Override
    public int getConfigType() {
        // Returns 1, the slot of the search name map in IndexCoreConfig.mFieldMapArray.
        return 1;
    }

    @Override
    public int getField() {
        return mField;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public int getFieldType() {
        // -1 triggers InnerTypeConfig.getTypeId; the result is cached unless it is -1 again, in
        // which case the next call repeats the lookup.
        if (-1 == mType) {
            setFieldType(InnerTypeConfig.getTypeId(mTypeName));
        }
        return mType;
    }

    public int getMaxPosition() {
        return mMaxPosition;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    public String getTextParser() {
        return mTextParser;
    }

    public List<String> getTokenizers() {
        return mTokenizers;
    }

    public String getTypeName() {
        return mTypeName;
    }

    @Override
    public boolean isNullable() {
        return mNullable;
    }

    public void setField(int field) {
        mField = field;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public void setFieldType(int type) {
        mType = type;
    }

    public void setMaxPosition(int maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setNullable(boolean nullable) {
        mNullable = nullable;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setTextParser(String textParser) {
        mTextParser = textParser;
    }

    public void setTokenizers(List<String> tokenizers) {
        mTokenizers = tokenizers;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
        // Only this setter maps "optString" to "string"; Gson writes mTypeName directly, so a JSON
        // value of "optString" is kept as is.
        if ("optString".equals(typeName)) {
            mTypeName = "string";
        }
    }

    @Override
    public String toString() {
        return "SearchFieldConfig{" +
                "mField=" + mField +
                ", mFieldName='" + mFieldName + '\'' +
                ", mType=" + mType +
                ", mNullable=" + mNullable +
                ", mTypeName='" + mTypeName + '\'' +
                ", mTextParser='" + mTextParser + '\'' +
                ", mTokenizers=" + mTokenizers +
                ", mSource='" + mSource + '\'' +
                ", mMaxPosition='" + mMaxPosition + '\'' +
                '}';
    }

    public boolean usePosition() {
        // A maxPosition of 0 turns positions off; negative values are rejected by validConfig.
        return mMaxPosition > 0;
    }

    public boolean validConfig() {
        // Zero is allowed and means no positions; only negative values fail, and the value is
        // logged.
        if (mMaxPosition < 0) {
            DmpLog.error(TAG, String.format("max position[%d] is illegal", mMaxPosition));
            return false;
        }

        // When no tokenizers are listed but a text parser is, the parser becomes the only
        // tokenizer. The list is changed in place, so a second call finds it non-empty and adds
        // nothing.
        if (mTokenizers.isEmpty() && !TextUtils.isEmpty(mTextParser)) {
            mTokenizers.add(mTextParser);
        }

        return true;
    }
}
