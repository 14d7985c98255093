/*
 * Describes one brief-type index field read from JSON through Gson's SerializedName keys, and
 * reports it through IFieldConfig as CONFIG_TYPE_BRIEF. The numeric field type is resolved lazily:
 * on first use, getFieldType maps the stored type name through InnerTypeConfig and caches the id
 * in mType. Setters let code build or adjust instances without JSON, and equals and hashCode cover
 * the same seven fields.
 */
package com.oplus.oss.config.index;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.config.InnerTypeConfig;

import java.util.Objects;

public class BriefFieldConfig implements IFieldConfig {
    @SerializedName("field")
    public String mFieldName;
    @SerializedName("type")
    public String mTypeName;
    /**
     * Stays true when the JSON omits the nullable key, because Gson creates the object through the
     * implicit no-arg constructor, which runs this initializer.
     */
    @SerializedName("nullable")
    public boolean mNullable = true;
    @SerializedName("briefType")
    private String mBriefType;
    @SerializedName("source")
    private String mSource;

    /**
     * Numeric field index; it stays -1 until setField assigns one.
     */
    private int mField = -1;
    /**
     * Cached type id; UNINITIALIZED_ID marks that the type name has not been resolved yet.
     */
    private int mType = UNINITIALIZED_ID;

    public String getBriefType() {
        return mBriefType;
    }

    @Override
    public int getConfigType() {
        return CONFIG_TYPE_BRIEF;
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
        // The lookup repeats on every call for as long as the stored id equals UNINITIALIZED_ID,
        // so a name that InnerTypeConfig maps to -1 is looked up again each time.
        if (UNINITIALIZED_ID == mType) {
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

    @Override
    public boolean isNullable() {
        return mNullable;
    }

    public void setBriefType(String pBriefType) {
        mBriefType = pBriefType;
    }

    public void setField(int field) {
        mField = field;
    }

    public void setFieldName(String pFieldName) {
        mFieldName = pFieldName;
    }

    /**
     * Storing any value other than UNINITIALIZED_ID makes getFieldType skip the name lookup;
     * storing UNINITIALIZED_ID makes it resolve the name again.
     */
    public void setFieldType(int type) {
        mType = type;
    }

    public void setNullable(boolean nullable) {
        mNullable = nullable;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setTypeName(String pTypeName) {
        mTypeName = pTypeName;
    }

    @Override
    public String toString() {
        return "BriefFieldConfig{"
                + "mFieldName="
                + mFieldName
                + ", mTypeName="
                + mTypeName
                + ", mNullable="
                + mNullable
                + ", mBriefType="
                + mBriefType
                + ", mSource="
                + mSource
                + ", mField="
                + mField
                + ", mType="
                + mType
                + "}";
    }

    /**
     * Accepts every instance without checking any field.
     */
    public boolean validConfig() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BriefFieldConfig that = (BriefFieldConfig) o;

        // Primitive fields are compared first, then the strings through Objects.equals, so two
        // null strings count as equal.
        if (mNullable != that.mNullable) return false;
        if (mField != that.mField) return false;
        if (mType != that.mType) return false;
        if (!Objects.equals(mFieldName, that.mFieldName)) return false;
        if (!Objects.equals(mTypeName, that.mTypeName)) return false;
        if (!Objects.equals(mBriefType, that.mBriefType)) return false;
        return Objects.equals(mSource, that.mSource);
    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over the same fields that equals compares, with each null
        // string contributing 0, so equal objects get equal hashes.
        int result = mFieldName != null ? mFieldName.hashCode() : 0;
        result = 31 * result + (mTypeName != null ? mTypeName.hashCode() : 0);
        result = 31 * result + (mNullable ? 1 : 0);
        result = 31 * result + (mBriefType != null ? mBriefType.hashCode() : 0);
        result = 31 * result + (mSource != null ? mSource.hashCode() : 0);
        result = 31 * result + mField;
        result = 31 * result + mType;
        return result;
    }
}
