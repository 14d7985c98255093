/*
 * Describes one store field read by Gson, with name, type name, nullability, source, display flag
 * and database index flag. IndexCoreConfig.init assigns its numeric id, and validConfig classifies
 * the field by its name as identification, checksum, highlight or common. The numeric data type is
 * resolved lazily from the type name on first use.
 */
package com.oplus.oss.config.index;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.config.InnerTypeConfig;

/**
 * 存储字段配置
 */
public class StoreFieldConfig implements IFieldConfig {
    /**
     * 字段名称
     */
    @SerializedName("field") public String mFieldName;

    /**
     * 类型
     */
    @SerializedName("type") public String mTypeName;

    /**
     * 是否可以为空
     */
    @SerializedName("nullable") public boolean mNullable = true;

    /**
     * 数据来源
     */
    @SerializedName("source") public String mSource;

    /**
     * 是否显示
     */
    @SerializedName("display") public boolean mDisplay;

    /**
     * 字段编号
     */
    private int mField = -1;

    /**
     * 数据类型
     */
    private int mType = -1;

    /**
     * 字段为标识
     */
    public static final int FIELD_IDENTIFICATION = 0;

    /**
     * 字段为校验字段
     */
    public static final int FIELD_CHECKSUM = 1;

    /**
     * 字段是高亮字段
     */
    public static final int FIELD_HIGHLIGHT = 2;

    /**
     * 字段为普通字段
     */
    public static final int FIELD_COMMON = 3;

    /**
     * 字段类型，标识、校验、普通、高亮
     */
    private int mFieldNameType = FIELD_COMMON;

    /**
     * 是否作为数据库索引
     */
    @SerializedName("dbIndex") public boolean mDbIndex;

    @Override
    public int getConfigType() {
        // Returns 0, the slot of the store name map in IndexCoreConfig.mFieldMapArray.
        return 0;
    }

    @Override
    public int getField() {
        return mField;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * FIELD_COMMON until validConfig runs; after it, the FIELD_ constant matching the field name,
     * unless setFieldNameType changed it.
     */
    public int getFieldNameType() {
        return mFieldNameType;
    }

    @Override
    public int getFieldType() {
        // -1 means unresolved; InnerTypeConfig.getTypeId is called and its result cached, or
        // called again later if it also gives -1.
        if (-1 == mType) {
            setFieldType(InnerTypeConfig.getTypeId(mTypeName));
        }
        return mType;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public boolean isDbIndex() {
        return mDbIndex;
    }

    public boolean isDisplay() {
        return mDisplay;
    }

    @Override
    public boolean isNullable() {
        return mNullable;
    }

    public void setDbIndex(boolean dbIndex) {
        mDbIndex = dbIndex;
    }

    public void setDisplay(boolean display) {
        mDisplay = display;
    }

    public void setField(int field) {
        mField = field;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public void setFieldNameType(int fieldNameType) {
        this.mFieldNameType = fieldNameType;
    }

    public void setFieldType(int type) {
        mType = type;
    }

    public void setNullable(boolean nullable) {
        mNullable = nullable;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
        // Only this setter rewrites "optString" to "string"; values Gson puts into mTypeName
        // directly are not rewritten.
        if ("optString".equals(typeName)) {
            mTypeName = "string";
        }
    }

    @Override
    public String toString() {
        return "StoreFieldConfig{" +
                "mFieldName=" + mFieldName +
                ", mTypeName=" + mTypeName +
                ", mNullable=" + mNullable +
                ", mSource=" + mSource +
                ", mDisplay=" + mDisplay +
                ", mField=" + mField +
                ", mType=" + mType +
                ", mFieldNameType=" + mFieldNameType +
                ", mDbIndex=" + mDbIndex +
                '}';
    }

    public boolean validConfig() {
        // Precondition: mFieldName must be non-null here, as equals is called on it. Matching is
        // exact and case-sensitive, e.g. "checksum" gives FIELD_CHECKSUM (1) while "Checksum"
        // leaves the type unchanged, FIELD_COMMON (3) by default.
        if (mFieldName.equals("identification")) {
            setFieldNameType(FIELD_IDENTIFICATION);
        } else if (mFieldName.equals("checksum")) {
            setFieldNameType(FIELD_CHECKSUM);
        } else if (mFieldName.equals("highlight")) {
            setFieldNameType(FIELD_HIGHLIGHT);
        }
        // Never returns false; what this method contributes is the name classification above.
        return true;
    }
}
