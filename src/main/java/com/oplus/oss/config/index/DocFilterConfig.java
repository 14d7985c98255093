/*
 * Holds document-filter rules loaded from JSON and answers yes/no questions about a candidate
 * file: its format and type ids, its name ending, its path prefix, and its full path checked
 * against two regular expressions. Each allow-check treats a missing or empty rule list as
 * allowing everything, while the blocked-path check treats it as blocking nothing. The regex
 * patterns are compiled lazily on first use, or at once by setAllowedFileRegex, and kept in
 * fields. The list setters parse string lists into int arrays and log the result.
 */
package com.oplus.oss.config.index;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.util.StringUtil;
import org.jetbrains.annotations.NotNull;

public class DocFilterConfig {
    private static final String TAG = "DocFilterConfig";

    @SerializedName("allowedFormat")
    private int[] mAllowedFormat;

    @SerializedName("allowedType")
    private int[] mAllowedType;

    @SerializedName("allowedSuffix")
    private List<String> mAllowedSuffix;

    @SerializedName("blockedPath")
    private List<String> mBlockedPath;

    @SerializedName("allowedFileRegex")
    private String mAllowedFileRegex;

    @SerializedName("blockedFileRegex")
    private String mBlockedFileRegex;

    /**
     * Compiled forms of the two regex strings; they stay null until first needed, because Gson
     * fills only the string fields.
     */
    private Pattern mAllowedFilePattern;
    private Pattern mBlockedFilePattern;

    /**
     * The allow regex must match the whole path, while the block regex rejects the path if it
     * matches anywhere in it. Example: allow ".*\\.pdf" with block "tmp" accepts "/docs/a.pdf" but
     * rejects both "/tmp/a.pdf" and "/docs/a.txt".
     */
    public boolean allowedFile(String path) {
        boolean allowed;
        if (mAllowedFilePattern == null && !TextUtils.isEmpty(mAllowedFileRegex)) {
            // Pattern.compile throws PatternSyntaxException here if the configured regex is
            // invalid, and the same happens at the block regex below.
            mAllowedFilePattern = Pattern.compile(mAllowedFileRegex);
        }
        if (mAllowedFilePattern != null) {
            Matcher m = mAllowedFilePattern.matcher(path);
            allowed = m.matches();
            if (!allowed){
                return false;
            }
        }
        if (mBlockedFilePattern == null && !TextUtils.isEmpty(mBlockedFileRegex)) {
            mBlockedFilePattern = Pattern.compile(mBlockedFileRegex);
        }
        if (mBlockedFilePattern != null) {
            Matcher m = mBlockedFilePattern.matcher(path);
            allowed = !m.find();
            if (!allowed){
                return false;
            }
        }

        return true;
    }

    /**
     * Scans the allowed format ids for an exact integer match.
     */
    public boolean allowedFormat(int format) {
        if (mAllowedFormat == null || mAllowedFormat.length == 0) {
            return true;
        }
        for (int i : mAllowedFormat) {
            if (i == format) {
                return true;
            }
        }
        return false;
    }

    /**
     * The check ignores case and tests whether the argument ends with a listed entry, so a full
     * name such as "Report.PDF" passes with the entry "pdf". An empty or null argument is rejected
     * before the list is consulted, even when no list is configured.
     */
    public boolean allowedSuffix(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return false;
        }
        if (mAllowedSuffix == null || mAllowedSuffix.size() == 0) {
            return true;
        }
        for (String s : mAllowedSuffix) {
            if (StringUtil.endsWithIgnoreCase(suffix, s)) {
                return true;
            }
        }
        return false;
    }

    public boolean allowedType(int type) {
        if (mAllowedType == null || mAllowedType.length == 0) {
            return true;
        }
        for (int i : mAllowedType) {
            if (i == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test that ignores case: "/Sdcard/Tmp/x" is blocked by the entry "/sdcard/tmp".
     * Returns false for an empty path or when no prefixes are configured.
     */
    public boolean blockedPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            if (mBlockedPath != null && mBlockedPath.size() != 0) {
                for (String prefix : mBlockedPath) {
                    if (StringUtil.startsWithIgnoreCase(path, prefix)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public String getAllowedFileRegex() {
        return mAllowedFileRegex;
    }

    public List<String> getAllowedFormat() {
        throw new UnsupportedOperationException();
    }

    public List<String> getAllowedSuffix() {
        return mAllowedSuffix;
    }

    public List<String> getAllowedType() {
        throw new UnsupportedOperationException();
    }

    public List<String> getBlockedPath() {
        return mBlockedPath;
    }

    /**
     * An empty argument leaves the previous regex and pattern in place. A non-empty one is
     * compiled at once, so a bad regex throws here rather than later in allowedFile.
     */
    public void setAllowedFileRegex(String allowedFileRegex) {
        if (!TextUtils.isEmpty(allowedFileRegex)) {
            mAllowedFileRegex = allowedFileRegex;
            mAllowedFilePattern = Pattern.compile(allowedFileRegex);
        }
        DmpLog.info(TAG, "setAllowedFileRegex:" + mAllowedFileRegex);
    }

    /**
     * Each string must parse as a decimal int, or Integer.parseInt throws NumberFormatException;
     * for example ["1","3"] becomes [1, 3]. The old array is replaced, not extended.
     */
    public void setAllowedFormat(List<String> allowedFormats) {
        mAllowedFormat = new int[allowedFormats.size()];
        for (int i = 0; i < allowedFormats.size(); i++) {
            mAllowedFormat[i] = Integer.parseInt(allowedFormats.get(i));
        }
        DmpLog.info(
                TAG, "setAllowedFormat:" + allowedFormats + ", mTypes:" + Arrays.toString(mAllowedFormat));
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list change the
     * filter too.
     */
    public void setAllowedSuffix(List<String> allowedSuffix) {
        mAllowedSuffix = allowedSuffix;
        DmpLog.info(TAG, "setAllowedSuffix:" + mAllowedSuffix);
    }

    /**
     * Parses the same way as setAllowedFormat, with the same NumberFormatException on a
     * non-numeric entry.
     */
    public void setAllowedType(List<String> allowedTypes) {
        mAllowedType = new int[allowedTypes.size()];
        for (int i = 0; i < allowedTypes.size(); i++) {
            mAllowedType[i] = Integer.parseInt(allowedTypes.get(i));
        }
        DmpLog.info(
                TAG, "setAllowedType:" + allowedTypes + ", mTypes:" + Arrays.toString(mAllowedType));
    }

    public void setBlockedPath(List<String> blockedPath) {
        mBlockedPath = blockedPath;
        DmpLog.info(TAG, "setBlockedPath:" + mBlockedPath);
    }

    @NotNull
    @Override
    public String toString() {
        return "DocFilterConfig setAllowedType:"
                + mAllowedSuffix
                + ", mAllowedTypes:"
                + Arrays.toString(mAllowedType)
                + ", mAllowedFormatArray:"
                + Arrays.toString(mAllowedFormat)
                + ", mAllowedFileRegex:"
                + mAllowedFileRegex
                + ", mBlockedPath:"
                + mBlockedPath;
    }
}
