/*
 * Chooses highlighter, filter and sorter plugins by API identifier. APIs "2", "201", "202" and
 * "203" share one plugin set, and every other identifier gets empty lists. Each call builds new
 * plugin objects in a new list. A shared instance is held in InstanceHolder.
 */
package com.oplus.oss.enginecore.searchengine.utils;

import com.oplus.oss.enginecore.searchengine.explainvalue.IHighlighter;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingHighlighter;
import com.oplus.oss.enginecore.searchengine.filter.HitTermFilter;
import com.oplus.oss.enginecore.searchengine.filter.IFilter;
import com.oplus.oss.enginecore.searchengine.sorter.ISorter;
import com.oplus.oss.enginecore.searchengine.sorter.SettingScoreSorter;

import java.util.ArrayList;
import java.util.List;

public class SearchPluginFactory {
    /**
     * The tag is ignored; this delegates to the no-argument constructor, and InstanceHolder passes
     * null.
     */
    public SearchPluginFactory(PrivateConstructorTag tag) {
        this();
    }

    public SearchPluginFactory() {
    }

    public static SearchPluginFactory getInstance() {
        return InstanceHolder.getInstance();
    }

    public List<IHighlighter> getHighlighters(String api) {
        List<IHighlighter> list = new ArrayList<>();

        // Switching on a String throws NullPointerException when api is null, as do the two
        // methods below.
        switch (api) {
            case "2":
            case "201":
            case "202":
            case "203":
                // 高亮插件：高亮标题
                IHighlighter highlighter = new SettingHighlighter("data_title");
                // 高亮插件：增加二级标题的高亮功能
                IHighlighter titleHighlighter = new SettingHighlighter("breadCrumbs");
                list.add(highlighter);
                list.add(titleHighlighter);
                break;
            default:
                break;
        }

        return list;
    }

    /**
     * 返回对应API的所有筛选插件
     *
     * @param api api标识
     * @return 包含了该API所使用的所有筛选插件
     */
    public List<IFilter> getFilters(String api) {
        List<IFilter> list = new ArrayList<>();

        switch (api) {
            case "2":
            case "201":
            case "202":
            case "203":
                IFilter filter = new HitTermFilter("settings", "0.4,2,1");
                list.add(filter);
                break;
            default:
                break;
        }

        return list;
    }

    /**
     * 返回对应API的排序插件
     *
     * @param api api标识
     * @return 排序插件列表
     */
    public List<ISorter> getSorters(String api) {
        List<ISorter> list = new ArrayList<>();

        switch (api) {
            case "2":
            case "201":
            case "202":
            case "203":
                ISorter sorter = new SettingScoreSorter("payload", "desc");
                list.add(sorter);
                break;
            default:
                break;
        }

        return list;
    }

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which class loading does at most once,
         * so every getInstance caller shares this object.
         */
        public static final SearchPluginFactory INSTANCE = new SearchPluginFactory(null);

        public static SearchPluginFactory getInstance() {
            return INSTANCE;
        }
    }
}
