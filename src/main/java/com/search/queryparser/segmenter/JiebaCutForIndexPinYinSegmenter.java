/*
 * Runs the parent's wordCut with third argument 1, then returns only the pinyin terms
 * SimplePinYinHelper builds from the cut words.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * 使用搜索引擎模式切词，并且获取拼音
 */
@Keep
public class JiebaCutForIndexPinYinSegmenter extends JiebaCutForIndexSegmenter {

    private IPinYinHelper mPinYinHelper;

    public JiebaCutForIndexPinYinSegmenter() {
        super();
        mPinYinHelper = new SimplePinYinHelper();
    }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        // A null cut, which happens when DAUtil is null, reaches the helper, and the helper
        // returns null for it.
        return mPinYinHelper.getPinyinTerms(super.segment(query, extra));
    }
}
