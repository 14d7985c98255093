/*
 * Splits the query into single-char terms through the parent, then returns only the pinyin terms
 * SimplePinYinHelper builds for them.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * 按单个字切割及其拼音
 */
@Keep
public class SingleCharacterPinYinSegmenter extends SingleCharacterSegmenter {

    private IPinYinHelper mPinYinHelper;

    public SingleCharacterPinYinSegmenter() {
        super();
        mPinYinHelper = new SimplePinYinHelper();
    }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        // An empty query gives an empty term list, and the helper turns that into null.
        return mPinYinHelper.getPinyinTerms(super.segment(query, extra));
    }
}
