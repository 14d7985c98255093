package com.oplus.oss.enginecore.searchengine.statistics;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * A statistic fed document by document during recall, then read once as JSON fragments keyed by
 * name.
 */
public interface IStatistics {
    /**
     * 在召回阶段，根据recall type，对文档进行逐个处理，获取docInfo中的信息组成统计值
     *
     * @param docInfo 文档中的信息，包含recall type/hit term等
     */
    void process(CombineDocInfo docInfo);

    /**
     * 指示是否在过滤前进行统计
     *
     * @return 是否在过滤前进行统计
     */
    boolean useBeforeFilter();

    /**
     * 获取结果，用于构造JSON
     *
     * @return 统计结果对象，例如hit fields/doc num等
     */
    Map<String, JSONObject> getStatistics();
}
