/*
 * Emits every substring of up to MAX_SUBSTRING_LEN chars from each start index, shortest first.
 * Each term gets the fixed value 6.6, and its start index fills both trailing arguments.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用全切割的Segmenter实现
 *
 */
public class SubStringV1Segmenter implements ISegmenter {

    private static final int MAX_SUBSTRING_LEN = 6;

    public SubStringV1Segmenter() { }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        List<SimpleTerm> terms = new ArrayList<>();
        for (int i = 0; i < query.length(); i++) {
            for (int j = 1; j <= MAX_SUBSTRING_LEN; j++) {
                // Stops early near the end: for "abc", index 1 yields "b" and "bc" only. A query
                // of length n gives at most 6n terms.
                if (i + j > query.length()) {
                    break;
                }

                String word = query.substring(i, i + j);
                terms.add(new SimpleTerm(word, 6.6, i, i));
            }
        }
        
        return terms;
    }
}
