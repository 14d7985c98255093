/*
 * Describes one score field: Gson fills its name, type name, term field name and source, and
 * IndexCoreConfig.init assigns its id and resolves the term field name to a search field id. The
 * numeric type is derived lazily from the type name on first use.
 */
package com.oplus.oss.config.index;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.config.InnerTypeConfig;

/**
 * 分数字段配置
 */
public class ScoreFieldConfig implements IFieldConfig {

    /**
     * 字段名称
     */
    @SerializedName("field") public String mFieldName;

    /**
     * 数据类型
     */
    @SerializedName("type") public String mTypeName;

    /**
     * 相关联的字段
     */
    @SerializedName("termField") public String mTermFieldName;

    /**
     * 数据来源
     */
    @SerializedName("source") private String mSource;

    /**
     * 字段
     */
    private int mField = -1;

    /**
     * 数据类型
     */
    private int mType = -1;

    /**
     * 相关联的字段
     */
    private int mTermField = -1;

    @Override
    public int getConfigType() {
        // Returns 3, the slot of the score name map in IndexCoreConfig.mFieldMapArray.
        return 3;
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
        // -1 marks an unresolved type; the id comes from InnerTypeConfig.getTypeId on first call
        // and is cached, and if that call yields -1 it is tried again on the next call.
        if (-1 == mType) {
            setFieldType(InnerTypeConfig.getTypeId(mTypeName));
        }
        return mType;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    /**
     * -1 until init runs, and still -1 after it when no search field has the term field name.
     */
    public int getTermField() {
        return mTermField;
    }

    public String getTermFieldName() {
        return mTermFieldName;
    }

    public String getTypeName() {
        return mTypeName;
    }

    @Override
    public boolean isNullable() {
        // Score fields are never nullable, whatever the JSON holds.
        return false;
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

    public void setSource(String source) {
        mSource = source;
    }

    public void setTermField(int termField) {
        mTermField = termField;
    }

    public void setTermFieldName(String fieldName) {
        mTermFieldName = fieldName;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
    }

    @Override
    public String toString() {
        return "ScoreFieldConfig{" +
                "mFieldName='" + mFieldName + '\'' +
                ", mTypeName='" + mTypeName + '\'' +
                ", mTermFieldName='" + mTermFieldName + '\'' +
                ", mSource='" + mSource + '\'' +
                ", mField=" + mField +
                ", mType=" + mType +
                ", mTermField=" + mTermField +
                '}';
    }

    public boolean validConfig() {
        // Performs no checks, so score configs never fail validation.
        return true;
    }
}
