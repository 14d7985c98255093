/*
 * Segments an English query by returning EnDocumentAnalyzer.matchKeyPhrase's list as is; the extra
 * bundle is never read.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.queryanalyzer.EnDocumentAnalyzer;

import java.util.List;

/**
 * english document segmenter Service
 *
 */
public class EnDocumentSegmenter implements ISegmenter {

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        return EnDocumentAnalyzer.matchKeyPhrase(query);
    }
}
