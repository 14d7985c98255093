/*
 * Checks each document against the request's list of pairs, each pairing a file type name with its
 * allowed suffixes. For every document it fetches the briefType and briefSuffix cursors from
 * DatabaseManager and reads both values by doc id. It then walks the pairs in order, turning each
 * type name into its number through the file index's type configs. The first pair whose number
 * equals the document's type decides: a blank suffix list keeps the document, and otherwise the
 * document is kept only if its suffix is listed. A document that matches no pair returns true.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.FileTypeConfig;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.search.queryparser.base.SyntaxRequest;

import java.util.Arrays;
import java.util.List;

/**
 * description ：过滤不符合文件类型和后缀组合
 */
public class FileTypeAndSuffixFilter implements IFilter {

    private static final String TAG = "FileTypeAndSuffixFilter";
    private static final String BRIEF_TYPE_FIELD = "briefType";
    private static final String BRIEF_SUFFIX_FIELD = "briefSuffix";

    private short mSuffixFieldID;
    private short mTypeFieldID;
    private int mResID;
    private RecordCursor mSuffixBrief;
    private RecordCursor mTypeBrief;
    private List<SyntaxRequest.FileType> mFileTypes;
    /**
     * Taken from SearchContextHolder when the filter is created, and used only in the constructor
     * for the index id and the two field ids.
     */
    private final SearchContext mSearchContext = SearchContextHolder.getContext();

    public FileTypeAndSuffixFilter(List<SyntaxRequest.FileType> fileTypes) {
        mResID = mSearchContext.getSyntaxRequest().getIndexID();
        mFileTypes = fileTypes;
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        mTypeFieldID = (short) indexConfig.getBriefFieldId(BRIEF_TYPE_FIELD);
        mSuffixFieldID = (short) indexConfig.getBriefFieldId(BRIEF_SUFFIX_FIELD);
    }

    @Override
    public boolean filter(CombineDocInfo docInfo) {
        // Both cursors are fetched again for each document rather than cached. The cast to int
        // throws if the stored type value is null or not an Integer.
        mTypeBrief = DatabaseManager.getInstance().getRecord(mResID, mTypeFieldID);
        mSuffixBrief = DatabaseManager.getInstance().getRecord(mResID, mSuffixFieldID);
        int typeIndex = (int) mTypeBrief.get(docInfo.getDocId());
        String suffix = (String) mSuffixBrief.get(docInfo.getDocId());
        for (SyntaxRequest.FileType filetype : mFileTypes) {
            // The name lookup scans the config list for each pair on each document. An unknown
            // name yields -1, and that pair is skipped.
            int typeValue = getFileType(filetype.getFileType());
            if (typeValue == -1) {
                DmpLog.debug(TAG, "fileTypeName do not find file type value, fileTypeName = " + filetype.getFileType());
                continue;
            }
            if (typeValue == typeIndex) {
                String suffixType = filetype.getSuffixType();
                if (suffixType == null || TextUtils.isEmpty(suffixType.trim())) {
                    return false;
                }
                // The split pieces are not trimmed, so "pdf, doc" gives "pdf" and " doc", and a
                // suffix of doc does not match the second piece. A string made only of commas,
                // such as ",,", splits to an empty array and, like a blank string, keeps the
                // document.
                String[] suffixs = suffixType.split(",");
                if (suffixs == null || suffixs.length == 0) {
                    return false;
                }
                List<String> suffixTypes = Arrays.asList(suffixs);
                return !suffixTypes.contains(suffix);
            }
        }
        return true;
    }

    /**
     * Returns the value of the first config whose name equals fileTypeName exactly, or -1 when
     * none does.
     */
    private int getFileType(String fileTypeName) {
        List<FileTypeConfig> fileTypeConfigs = ConfigManager.getInstance().getIndexConfig("file").getFileTypeConfigs();
        for (FileTypeConfig fileTypeConfig : fileTypeConfigs) {
            if (fileTypeConfig.getName().equals(fileTypeName)) {
                return fileTypeConfig.getValue();
            }
        }
        DmpLog.debug(TAG, "in getFileType , fileTypeName do not find file type value, fileTypeName = " + fileTypeName);
        return -1;
    }
}
