/*
 * Segments a query by returning XLSFileAnalyzer.matchKeyPhrase's list as is; the extra bundle is
 * never read.
 */
package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.queryanalyzer.XLSFileAnalyzer;

import java.util.List;

/**
 * XLSFile segmenter Service
 *
 */
public class XLSFileSegmenter implements ISegmenter {

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        return XLSFileAnalyzer.matchKeyPhrase(query);
    }
}
