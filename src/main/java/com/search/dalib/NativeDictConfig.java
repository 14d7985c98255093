/*
 * Describes one native dictionary by name, file name, dictionary type, element type and MD5 value,
 * in a form Gson reads and writes under the capitalized JSON keys given in @SerializedName. Two
 * configs are equal when all five fields match, and toString prints the same JSON. @Keep stops
 * code shrinking from removing or renaming the class and its members.
 */
package com.search.dalib;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@Keep
public class NativeDictConfig {

    /**
     * The JSON key, not the field name, decides the mapping, so renaming this field keeps the JSON
     * format unchanged.
     */
    @SerializedName("DictName")
    private String mDictName;

    @SerializedName("DictFileName")
    private String mDictFileName;

    @SerializedName("DictType")
    private String mDictType;

    @SerializedName("ElemType")
    private String mElemType;

    @SerializedName("Md5")
    private String mMd5;

    /**
     * Arguments come in the order name, file name, dict type, elem type, md5; the assignments run
     * in a different order, but each one goes to its matching field.
     */
    public NativeDictConfig(String dictName, String dictFileName, String dictType, String elemType, String md5) {
        this.mDictFileName = dictFileName;
        this.mDictType = dictType;
        this.mElemType = elemType;
        this.mMd5 = md5;
        this.mDictName = dictName;
    }

    public String getDictFileName() {
        return mDictFileName;
    }

    public void setDictFileName(String dictFileName) {
        this.mDictFileName = dictFileName;
    }

    public String getDictName() {
        return mDictName;
    }

    public void setDictName(String dictName) {
        this.mDictName = dictName;
    }

    public String getDictType() {
        return mDictType;
    }

    public void setDictType(String dictType) {
        this.mDictType = dictType;
    }

    public String getElemType() {
        return mElemType;
    }

    public void setElemType(String elemType) {
        this.mElemType = elemType;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NativeDictConfig versionNativeDict = (NativeDictConfig) o;
        // All five fields are compared, and any of them may be null. hashCode uses the same
        // five fields, which keeps the two consistent.
        return Objects.equals(mDictName, versionNativeDict.mDictName) && Objects.equals(mDictFileName, versionNativeDict.mDictFileName) && Objects.equals(mDictType, versionNativeDict.mDictType) && Objects.equals(mElemType, versionNativeDict.mElemType) && Objects.equals(mMd5, versionNativeDict.mMd5);
    }

    /**
     * 重写该类的 hashCode 方法
     */
    @Override
    public int hashCode() {
        return Objects.hash(mDictName, mDictFileName, mDictType, mElemType, mMd5);
    }

    /**
     * 使用 Gson 重写 toString
     */
    @Override
    public String toString() {
        // Builds a new Gson on each call; by Gson's default, null fields are left out, so only
        // {"DictName":"x"} is printed when the other four are null.
        return new Gson().toJson(this);
    }
}
