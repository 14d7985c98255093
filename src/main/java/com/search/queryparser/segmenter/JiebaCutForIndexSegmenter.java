/*
 * Cuts the query with the shared DAUtil from ResourceManager, calling wordCut with false and third
 * argument 1.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.ResourceManager;

import java.util.Arrays;
import java.util.List;

/**
 * 增加支持jieba 搜索引擎模式.
 *
 */
public class JiebaCutForIndexSegmenter implements ISegmenter {

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        DAUtil daUtil = ResourceManager.getInstance().getDAUtil();
        // Gives null when DAUtil is null; otherwise Arrays.asList wraps the array as a fixed-size
        // list that cannot grow or shrink.
        return daUtil == null ? null : Arrays.asList(daUtil.wordCut(query, false, 1));
    }
}
