/*
 * Segments an English query by returning EnDownlandAnalyzer.matchKeyPhrase's list as is; the extra
 * bundle is never read.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.queryanalyzer.EnDownlandAnalyzer;

import java.util.List;

/**
 * english downland segmenter Service
 *
 */
public class EnDownlandSegmenter implements ISegmenter {

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        return EnDownlandAnalyzer.matchKeyPhrase(query);
    }
}
