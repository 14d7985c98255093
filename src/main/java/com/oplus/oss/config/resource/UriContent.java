/*
 * Describes how one URI's source fields map to dest fields, with a processor class and method
 * named by strings. Its source and dest lists are indexed lazily into SparseArrays keyed by each
 * Data id, and validConfig classifies the content as checksum, identification or highlight by
 * looking for those names among its dest fields. The classification flags stay false until
 * validConfig is called.
 */
package com.oplus.oss.config.resource;

import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

public class UriContent {
    @SerializedName(value = "source")
    public List<Data> mSource;
    @SerializedName(value = "processorClass")
    private String mProcessorClass;
    @SerializedName(value = "processorMethod")
    private String mProcessorMethod;
    @SerializedName(value = "dest")
    public List<Data> mDest;
    private boolean mIsChecksumConfig = false;
    private boolean mIsIdentificationConfig = false;
    private boolean mIsHighlightConfig = false;
    private final SparseArray<Data> mSourceArray = new SparseArray<>();
    private final SparseArray<Data> mDestArray = new SparseArray<>();

    public UriContent() {
    }

    /**
     * Matches on the field name, not the id, by scanning the id-keyed dest array; a dest Data
     * whose id a later entry reuses is replaced and so cannot match.
     */
    private boolean hitDestField(String checkField) {
        if (mDestArray.size() == 0) {
            initDestArray();
        }

        for (int i = 0; i < mDestArray.size(); ++i) {
            if (mDestArray.valueAt(i).getField().equals(checkField)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fills only when the array is empty, so an empty dest list leaves it empty and every later
     * call walks the list again.
     */
    private void initDestArray() {
        if (mDestArray.size() == 0) {
            Iterator<Data> dataIterator = mDest.iterator();

            while (dataIterator.hasNext()) {
                Data d = dataIterator.next();
                mDestArray.put(d.getId(), d);
            }
        }

    }

    public List<Data> getDest() {
        return mDest;
    }

    public SparseArray<Data> getDestArray() {
        if (mDestArray.size() == 0) {
            initDestArray();
        }

        return mDestArray;
    }

    public String getProcessorClass() {
        return mProcessorClass;
    }

    public String getProcessorMethod() {
        return mProcessorMethod;
    }

    public List<Data> getSource() {
        return mSource;
    }

    /**
     * Same lazy, id-keyed build as the dest array: two Data with id 2 leave one entry, the later
     * one.
     */
    public SparseArray<Data> getSourceArray() {
        if (mSourceArray.size() == 0) {
            Iterator<Data> dataIterator = mSource.iterator();

            while (dataIterator.hasNext()) {
                Data d = dataIterator.next();
                mSourceArray.put(d.getId(), d);
            }
        }

        return mSourceArray;
    }

    public boolean isChecksumConfig() {
        return mIsChecksumConfig;
    }

    public boolean isHighlightConfig() {
        return mIsHighlightConfig;
    }

    public boolean isIdentificationConfig() {
        return mIsIdentificationConfig;
    }

    public void setDest(List<Data> list) {
        mDest = list;
    }

    public void setProcessorClass(String str) {
        mProcessorClass = str;
    }

    public void setProcessorMethod(String str) {
        mProcessorMethod = str;
    }

    public void setSource(List<Data> list) {
        mSource = list;
    }

    public String toString() {
        return "UriContent{mSource=" + mSource + ", mProcessorClass='" + mProcessorClass + '\'' + ", mProcessorMethod='" + mProcessorMethod + '\'' + ", mDest=" + mDest + ", mIsChecksumConfig=" + mIsChecksumConfig + ", mIsIdentificationConfig=" + mIsIdentificationConfig + ", mIsHighlightConfig=" + mIsHighlightConfig + ", mSourceArray=" + mSourceArray + ", mDestArray=" + mDestArray + '}';
    }

    /**
     * Checksum takes precedence over identification, and highlight is checked only when neither
     * matches, so at most one flag is set. Every path returns true.
     */
    public boolean validConfig() {
        if (hitDestField("checksum")) {
            mIsChecksumConfig = true;
            return true;
        } else if (hitDestField("identification")) {
            mIsIdentificationConfig = true;
            return true;
        } else {
            if (hitDestField("highlight")) {
                mIsHighlightConfig = true;
            }

            return true;
        }
    }

}
