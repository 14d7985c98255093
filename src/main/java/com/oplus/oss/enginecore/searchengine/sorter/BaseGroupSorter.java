/*
 * Orders documents in two tiers: a main sorter built from the "mainSorter" JSON object decides
 * first, and on a tie a sub sorter that the subclass picks for the document breaks it. The
 * constructor parses the main sorter and keeps the whole request JSON, so subclasses can pass it
 * to parseSubSorter. parseSubSorter hands each "subSorters" entry to saveSubSorter, and
 * getSubSorter later looks these up per comparison. If parsing fails, the comparator is preset to
 * always return 0, and getComparator returns that instead of building the two-tier one.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.server.search.StandardRequestParser;
import com.oplus.oss.server.search.data.SorterConfig;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGroupSorter implements ISorter {
    private static final String TAG = "BaseGroupSorter";

    /**
     * Read on every comparison by the combined comparator, so replacing it through setMainSorter
     * also changes a comparator that was already built.
     */
    protected ISorter mMainSorter;

    /**
     * The full request JSON, kept for parseSubSorter; it stays null when parsing fails.
     */
    protected JSONObject mSorterParam;

    protected Comparator<CombineDocInfo> mComparator;

    public BaseGroupSorter() {}

    public BaseGroupSorter(String param, String type) {
        try {
            JSONObject object = new JSONObject(param);
            // 解析并实例化主排序器
            SorterConfig sorterConfig = GsonHelper.fromJson(object.getJSONObject("mainSorter").toString(),
                    SorterConfig.class);
            // A null result from GsonHelper is turned into a JSONException so the single catch
            // block below handles it like malformed JSON.
            if (sorterConfig == null) {
                throw new JSONException("parse main sorter failed!");
            }
            // The config is converted and instantiated in one step; a null sorter is treated as a
            // parse failure as well.
            ISorter mainSorter = StandardRequestParser.transToSortConfig(sorterConfig).createSorter();
            if (mainSorter == null) {
                throw new JSONException("parse main sorter to entity failed!");
            }

            mMainSorter = mainSorter;
            mSorterParam = object;
        } catch (JSONException e) {
            // This error path leaves mMainSorter and mSorterParam unset and only presets
            // mComparator.
            DmpLog.reportWithThrowable(TAG, "parse failed due to json exception:", e);
            // 非法请求，利用0值比较器先不进行排序
            mComparator = (doc1, doc2) -> 0;
        }
    }

    /**
     * 获取排序比较器
     *
     * @return Comparator<CombineDocInfo>
     */
    @Override
    public Comparator<CombineDocInfo> getComparator() {
        // Built once and cached; a comparator preset by the constructor's error path is returned
        // unchanged.
        if (mComparator == null) {
            // 默认：主排序器比较结果值不为0先取，为0再取子排序器
            mComparator = (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                int mainCmp = mMainSorter.getComparator().compare(doc1, doc2);
                if (mainCmp != 0) {
                    return mainCmp;
                }

                // 获取当前文档子排序器
                ISorter subSorter = getSubSorter(doc1);
                // A group with no sub sorter leaves the pair tied.
                if (subSorter == null) {
                    return 0;
                }

                return subSorter.getComparator().compare(doc1, doc2);
            };
        }

        return mComparator;
    }

    /**
     * 获取当前文件的子排序器
     *
     * @param doc doc
     * @return ISorter
     */
    public abstract ISorter getSubSorter(CombineDocInfo doc);

    /**
     * 获取所有子排序器
     *
     * @return List<ISorter>
     */
    public abstract List<ISorter> getTotalSubSorters();

    /**
     * 解析子排序器
     */
    public void parseSubSorter(JSONObject mSorterParam) {
        // The parameter shadows the field of the same name. Each key under "subSorters" becomes
        // one saveSubSorter call. A missing "subSorters" key or a bad entry is logged and ends the
        // loop, and sorters saved before the failure are kept.
        try {
            // 解析并实例化子排序器
            JSONObject objects = mSorterParam.getJSONObject("subSorters");
            Iterator<String> keyIter = objects.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                SorterConfig sorterConfig = GsonHelper.fromJson(objects.getJSONObject(key).toString(),
                        SorterConfig.class);
                if (sorterConfig == null) {
                    throw new JSONException("parse sub sorter failed!");
                }
                saveSubSorter(key, StandardRequestParser.transToSortConfig(sorterConfig).createSorter());
            }
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "parse sub sorters due to ", e);
        }
    }

    /**
     * 保存子排序器
     *
     * @param key 子排序器的key值
     * @param sorter 子排序器
     */
    public abstract void saveSubSorter(String key, ISorter sorter);

    /**
     * Takes effect on the next comparison, even for a comparator that is already cached.
     */
    public void setMainSorter(ISorter mainSorter) {
        mMainSorter = mainSorter;
    }
}
