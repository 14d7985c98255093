/*
 * Splits the query on whitespace through the parent class, then hands the tokens to
 * SimplePinYinHelper and returns only the pinyin terms it builds.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * 以空格切割, 然后获取词和拼音的Segmenter Service
 *
 */
@Keep
public class CutWhiteSpacePinYinSegmenter extends CutWhiteSpaceSegmenter {

    private IPinYinHelper mPinYinHelper;

    public CutWhiteSpacePinYinSegmenter() {
        super();
        mPinYinHelper = new SimplePinYinHelper();
    }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        // The helper returns null for an empty token list, and its result does not include the
        // original tokens.
        return mPinYinHelper.getPinyinTerms(super.segment(query, extra));
    }
}
