/*
 * Cuts the query into all short substrings through the parent, then returns only the pinyin terms
 * SimplePinYinHelper builds for them.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * 全切割优先及其拼音
 */
@Keep
public class SubStringV1PinYinSegmenter extends SubStringV1Segmenter {

    private IPinYinHelper mPinYinHelper;

    public SubStringV1PinYinSegmenter() {
        super();
        mPinYinHelper = new SimplePinYinHelper();
    }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        // An empty query gives no substrings, and the helper turns that into null.
        return mPinYinHelper.getPinyinTerms(super.segment(query, extra));
    }
}
