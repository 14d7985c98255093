/*
 * Segments an English query by returning EnRecentTimeAnalyzer.matchKeyPhrase's list unchanged; the
 * extra bundle is never read.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.queryanalyzer.EnRecentTimeAnalyzer;

import java.util.List;

/**
 * english recent time segmenter Service
 *
 */
public class EnRecentTimeSegmenter implements ISegmenter{

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        return EnRecentTimeAnalyzer.matchKeyPhrase(query);
    }
}
