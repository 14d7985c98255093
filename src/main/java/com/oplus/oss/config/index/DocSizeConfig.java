/*
 * Holds per-document size limits from JSON: a default maximum file size, a default maximum content
 * size, and an ordered list of per-suffix file-size overrides in MaxSizeConfig. The static
 * getMaxContentSize ties these together for a path. It picks the size limit for the file's type,
 * rejects files above that limit with -1, and otherwise returns the content limit. A limit equal
 * to SIZE_UNCHECK (0) turns the file-size check off.
 */
package com.oplus.oss.config.index;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;

import java.util.List;

public class DocSizeConfig {
    private static final String TAG = "DocSizeConfig";

    public static final int SIZE_UNCHECK = 0;

    @SerializedName("defaultMaxSize")
    private int mDefaultMaxSize = 0;

    @SerializedName("defaultMaxContent")
    private int mDefaultMaxContent = 0;

    @SerializedName("maxSize")
    private List<MaxSizeConfig> mMaxSize;

    /**
     * Returns -1 when the file is too large, SIZE_UNCHECK when the app has no size config, and the
     * content limit otherwise. Example: a type limit of 1048576 with a file of 2000000 bytes gives
     * -1; with a limit of 0 the file size is never read.
     */
    public static int getMaxContentSize(int appId, String path) {
        DocSizeConfig docSizeConfig =
                ConfigManager.getInstance().getIndexConfig(appId).getDocSizeConfig();
        if (docSizeConfig != null) {
            int type = FileUtils.getFileType(path);
            int maxSize = docSizeConfig.getMaxDocSize(type);
            if (maxSize != SIZE_UNCHECK) {
                long size = FileUtils.getFileSize(path);
                if (size > maxSize) {
                    DmpLog.report(
                            TAG,
                            "getMaxContentSize, ignore large file:"
                                    + DmpLog.sanitize(path)
                                    + ", size:"
                                    + size
                                    + ", max:"
                                    + maxSize);
                    return -1;
                }
            }
            // getMaxDocContentSize returns mDefaultMaxContent whatever the type, so every file
            // that passes the size check gets the same content limit.
            return docSizeConfig.getMaxDocContentSize(type);
        }
        return SIZE_UNCHECK;
    }

    public int getDefaultMaxContent() {
        return mDefaultMaxContent;
    }

    public int getDefaultMaxSize() {
        return mDefaultMaxSize;
    }

    public int getMaxDocContentSize(int docType) {
        return mDefaultMaxContent;
    }

    /**
     * Entries are tried in list order, and the first whose suffixes map to docType wins. With no
     * list, or no matching entry, the default is used.
     */
    public int getMaxDocSize(int docType) {
        if (mMaxSize != null) {
            for (MaxSizeConfig maxSizeConfig : mMaxSize) {
                if (maxSizeConfig.matchType(docType)) {
                    return maxSizeConfig.getSize();
                }
            }
        }
        return mDefaultMaxSize;
    }

    public List<MaxSizeConfig> getMaxSize() {
        return mMaxSize;
    }

    public void setDefaultMaxContent(int defaultMaxContent) {
        mDefaultMaxContent = defaultMaxContent;
    }

    public void setDefaultMaxSize(int defaultMaxSize) {
        mDefaultMaxSize = defaultMaxSize;
    }

    public void setMaxSize(List<MaxSizeConfig> maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public String toString() {
        return "DocSizeConfig{"
                + "mDefaultMaxSize="
                + mDefaultMaxSize
                + "mDefaultMaxContent="
                + mDefaultMaxContent
                + ", mMaxSizeConfigs="
                + mMaxSize
                + "}";
    }

    public static class MaxSizeConfig {
        @SerializedName("suffix")
        private List<String> mType;

        @SerializedName("size")
        private int mSize;

        public int getSize() {
            return mSize;
        }

        public List<String> getSuffix() {
            throw new UnsupportedOperationException();
        }

        /**
         * Turns each configured suffix into a type id through FileUtils.getFileTypeBySuffix and
         * compares it with the given id; a null list matches nothing.
         */
        public boolean matchType(int type) {
            if (mType == null) {
                return false;
            }
            for (String suffix : mType) {
                if (type == FileUtils.getFileTypeBySuffix(suffix)) {
                    return true;
                }
            }
            return false;
        }

        public void setSize(int size) {
            mSize = size;
        }

        public void setSuffix(List<String> type) {
            mType = type;
        }

        @Override
        public String toString() {
            return "MaxSizeConfig{" + "mType=" + mType + ", mSize=" + mSize + "}";
        }
    }
}
