package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * SegmenterFactory loads implementations by name, so class names must end in "Segmenter".
 */
public interface ISegmenter {
    /**
     * 返回SimpleTerm
     * @param query: query string
     * @return list of SimpleTerm
     */
    List<SimpleTerm> segment(String query, Bundle extra);

}
