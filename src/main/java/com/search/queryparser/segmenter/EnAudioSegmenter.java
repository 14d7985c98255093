/*
 * Segments an English query by returning EnAudioAnalyzer.matchKeyPhrase's list as is; the extra
 * bundle is never read.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.queryanalyzer.EnAudioAnalyzer;

import java.util.List;

/**
 * english audio segmenter Service
 *
 */
public class EnAudioSegmenter implements ISegmenter {

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        return EnAudioAnalyzer.matchKeyPhrase(query);
    }
}
