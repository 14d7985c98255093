/*
 * Describes one dictionary: its name, file name, folder path, dictionary type, element type and
 * MD5 value. Each field is mapped to a JSON key through Gson's @SerializedName. The two enums pair
 * each JSON name with a constant from NativeDictConfigConstant, which getNativeName returns.
 * Equality and hashing cover all six fields.
 */
package com.search.queryparser.queryanalyzer;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.search.dalib.NativeDictConfigConstant;

import java.util.Objects;

@Keep
public class DictConfig {
    @SerializedName("DictName")
    private String mDictName;
    @SerializedName("DictFileName")
    private String mDictFileName;
    @SerializedName("DictType")
    private DictType mDictType;
    /**
     * Defaults to STRING, which the four-argument constructor leaves in place.
     */
    @SerializedName("ElemType")
    private ElemType mElemType = ElemType.STRING;
    @SerializedName("Md5")
    private String mMd5;
    /**
     * Neither constructor sets this field, so it stays null until setDictFileFolderPath is called.
     * It still takes part in equals and hashCode.
     */
    @SerializedName("DictFileFolderPath")
    private String mDictFileFolderPath;

    public DictConfig(String dictName, String dictFileName, DictType dictType, String md5) {
        mDictName = dictName;
        mDictFileName = dictFileName;
        mDictType = dictType;
        mMd5 = md5;
    }

    public DictConfig(String dictName, String dictFileName, DictType dictType, ElemType elemType, String md5) {
        mDictFileName = dictFileName;
        mDictType = dictType;
        mElemType = elemType;
        mMd5 = md5;
        mDictName = dictName;
    }

    /**
     * Compares all six fields, with the enums compared by identity. Every field is mutable, so
     * changing one after the object is put in a HashSet or used as a HashMap key makes it
     * unfindable there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DictConfig that = (DictConfig) o;
        return Objects.equals(mDictName, that.mDictName) &&
                Objects.equals(mDictFileName, that.mDictFileName) &&
                Objects.equals(mDictFileFolderPath, that.mDictFileFolderPath) &&
                mDictType == that.mDictType &&
                mElemType == that.mElemType &&
                Objects.equals(mMd5, that.mMd5);
    }

    public String getDictFileFolderPath() {
        return mDictFileFolderPath;
    }

    public String getDictFileName() {
        return mDictFileName;
    }

    public String getDictName() {
        return mDictName;
    }

    public DictType getDictType() {
        return mDictType;
    }

    public ElemType getElemType() {
        return mElemType;
    }

    public String getMd5() {
        return mMd5;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDictName, mDictFileName, mDictFileFolderPath, mDictType, mElemType, mMd5);
    }

    public void setDictFileFolderPath(String dictFileFolderPath) {
        mDictFileFolderPath = dictFileFolderPath;
    }

    public void setDictFileName(String dictFileName) {
        mDictFileName = dictFileName;
    }

    public void setDictName(String dictName) {
        mDictName = dictName;
    }

    public void setDictType(DictType dictType) {
        mDictType = dictType;
    }

    public void setElemType(ElemType elemType) {
        mElemType = elemType;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public enum DictType {
        @SerializedName("PlaintextKv")
        PLAINTEXT_KV(NativeDictConfigConstant.DICT_TYPE_PLAINTEXT_KV),
        @SerializedName("PlaintextHashSet")
        PLAINTEXT_HASH_SET(NativeDictConfigConstant.DICT_TYPE_PLAINTEXT_HASHSET);

        private final String mNativeName;

        DictType(String nativeName) {
            mNativeName = nativeName;
        }

        public String getNativeName() {
            return mNativeName;
        }
    }

    public enum ElemType {
        @SerializedName("string")
        STRING(NativeDictConfigConstant.ELEM_TYPE_STRING);

        private final String mNativeName;

        ElemType(String nativeName) {
            mNativeName = nativeName;
        }

        public String getNativeName() {
            return mNativeName;
        }
    }

}
