/*
 * Filters folder documents by comparing the briefType brief with the configured folder type
 * number, but only for documents recalled solely through DefaultRecallStrategy. The constructor
 * requires base to be "folder" and rewrites it into that number before passing the JSON to
 * CommonBriefFilter, always on the briefType field whatever field is given. At filter time,
 * lateInit finds the default strategy's index in the request. Documents that any other strategy
 * matched are returned as false without a comparison.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.FileTypeConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该filter的作用是过滤掉文件夹 (当使用到通用默认的召回策略的时候生效)
 */
public class FileFolderFilter extends CommonBriefFilter {
    private static final String FOLDER = "folder";
    private static final String TAG = "FileFolderFilter";
    private static final String FIELD = "briefType";
    /**
     * Index of the first DefaultRecallStrategy in the request's strategy list, or -1 while none
     * has been found.
     */
    private short mDefaultRecallIndex = -1;


    public FileFolderFilter(String field, String paramsJsonString) {
        super(FIELD, changeParams(paramsJsonString));
    }

    /**
     * Example: {"conditionName":"Equal","base":"folder"} becomes base "N", where N is the value of
     * the file type config named folder. Any other base value, or broken JSON, fails construction
     * with IllegalRequestArgumentException.
     */
    private static String changeParams(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            final String keyBase = CommonBriefDelegateFilterFactory.getBaseValueKey();
            String folderName = obj.getString(keyBase);
            if (!FOLDER.equals(folderName)) {
                String errMsg = "changeParams failed, value:" + folderName + ", param:" + json;
                DmpLog.error(TAG, errMsg);
                throw new IllegalRequestArgumentException(errMsg, 2);
            }
            obj.put(keyBase, String.valueOf(getFolderType()));
            return obj.toString();
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "changeParams json failed", e);
            throw new IllegalRequestArgumentException("changeParams json failed", 2);
        }
    }

    /**
     * Throws when the file index has no type named folder, so the missing config fails filter
     * construction.
     */
    private static int getFolderType() {
        List<FileTypeConfig> configs = ConfigManager.getInstance().getIndexConfig("file").getFileTypeConfigs();
        for (FileTypeConfig config : configs) {
            if (config.getName().equals(FOLDER)) {
                return config.getValue();
            }
        }
        throw new IllegalArgumentException("can not get folder value, config:" + configs);
    }

    /**
     * True only when bit pos is the single set bit. For example, bits 4 with pos 2 gives true, and
     * bits 6 with pos 2 gives false. A pos outside 0 to 31 throws.
     */
    public static boolean isBitSetOnlyAtPos(int bits, int pos) {
        if (pos < 0 || pos > 31) {
            throw new IllegalArgumentException("pos must be between 0 and 32");
        }
        return bits == (1 << pos);
    }

    /**
     * Because -1 also means "not searched yet", the scan repeats on each call as long as no
     * default strategy is present.
     */
    private void lateInit() {
        if (mDefaultRecallIndex != -1) {
            return;
        }
        List<BaseRecallStrategy> recallStrategies
                = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        int size = recallStrategies.size();
        for (int i = 0; i < size; i++) {
            if (recallStrategies.get(i) instanceof DefaultRecallStrategy) {
                mDefaultRecallIndex = (short) i;
                break;
            }
        }
    }

    /**
     * Each entry of getFieldTypes is used as an index into the recall strategy list. The briefType
     * comparison runs only if every entry is a DefaultRecallStrategy, and an empty list also
     * reaches it.
     */
    @Override
    public boolean filter(CombineDocInfo docInfo) {
        lateInit();
        if (mDefaultRecallIndex == -1) {
            throw new IllegalRequestArgumentException("FileFolderFilter needs DefaultRecallStrategy", 2);
        }

        List<Short> matchedIndexList = docInfo.getFieldTypes();
        List<BaseRecallStrategy> strategies
                = SearchContextHolder.getContext().getSyntaxRequest().getRecallStrategies();
        for (Short index : matchedIndexList) {
            if (!(strategies.get(index) instanceof DefaultRecallStrategy)) {
                DmpLog.debug(TAG, "do not filter: isBitSetOnlyAtPos is false");
                return false;
            }
        }

        //只有 matched 默认时，才进行 folder type 的过滤
        return super.filter(docInfo);
    }
}
