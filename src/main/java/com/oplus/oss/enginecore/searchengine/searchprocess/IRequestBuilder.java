package com.oplus.oss.enginecore.searchengine.searchprocess;

import androidx.annotation.Keep;

import com.oplus.oss.server.search.data.CombinerConfig;
import com.oplus.oss.server.search.data.FieldParams;
import com.oplus.oss.server.search.data.FilterConfig;
import com.oplus.oss.server.search.data.Highlighter;
import com.oplus.oss.server.search.data.RecallStrategyConfig;
import com.oplus.oss.server.search.data.SearchPlugin;
import com.oplus.oss.server.search.data.SorterConfig;

import java.util.List;

/**
 * 引擎进程搜索请求建造器
 */
@Keep
public interface IRequestBuilder {
    /**
     * 构建请求
     */
    void build();

    /**
     * 获取返回字段
     *
     * @return column names
     */
    List<String> getColumnNames();

    /**
     * 获取合并器信息
     *
     * @return CombinerConfig
     */
    CombinerConfig getCombiner();

    /**
     * 获取召回过滤参数
     *
     * @return FieldParams
     */
    List<FieldParams> getFilters();

    /**
     * 获取高亮截取参数
     *
     * @return Highlighter
     */
    List<Highlighter> getHighlighters();

    /**
     * 获取搜索索引
     *
     * @return index
     */
    String getIndex();

    /**
     * 获取原始查询语句
     *
     * @return 原始查询语句
     */
    String getOriginQuery();

    /**
     * 获取召回内容的页索引
     *
     * @return page num
     */
    int getPageNum();

    /**
     * 获取召回内容的页大小
     *
     * @return page size
     */
    int getPageSize();

    /**
     * 获取召回策略
     *
     * @return recall strategies
     */
    List<RecallStrategyConfig> getRecallStrategies();

    /**
     * 获取插件
     *
     * @return SearchPlugin
     */
    default SearchPlugin getSearchPlugin() {
        // Builders that do not override this, such as AiMemoryRequestBuilder, send the default
        // plugin, all sharing the same constant instance. Override it to route a request to a
        // different plugin.
        return SearchPlugin.DEFAULT_SEARCH_PLUGIN;
    }

    /**
     * 获取排序参数
     *
     * @return Sorter
     */
    List<SorterConfig> getSorters();

    /**
     * 获取统计参数
     *
     * @return statistician
     */
    List<FilterConfig> getStatisticians();

    /**
     * 获取请求唯一标识
     *
     * @return taskID
     */
    String getTaskID();

    /**
     * 是否使用快照
     *
     * @return boolean
     */
    boolean isUseSnapShot();
}
