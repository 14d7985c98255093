/*
 * Splits the query into one term per UTF-16 char, so a character outside the BMP becomes two
 * terms.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * 按单个字切割的实现
 *
 */
public class SingleCharacterSegmenter implements ISegmenter {

    public SingleCharacterSegmenter() { }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        List<SimpleTerm> terms = new ArrayList<>();

        for (int i = 0; i < query.length(); i++) {
            // "ab" gives ("a",6.6,0,0) and ("b",6.6,1,1); an empty query gives an empty list.
            terms.add(new SimpleTerm(query.substring(i, i + 1), 6.6, i, i));
        }
        return terms;
    }
}
