/*
 * Query and index parser for text handled by XLSFileSegmenter. Both methods segment the text with
 * a new segmenter per call and feed each SimpleTerm into a term list. Query analysis merges
 * repeated words through TermList.addTermEn. Index analysis records each word with its position in
 * an IndexTermList.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.segmenter.XLSFileSegmenter;

import java.util.List;

public class XLSFileTextParser extends EnBaseTextParser {
    private static final String TAG = XLSFileTextParser.class.getSimpleName();

    /**
     * Only text and field are used. The normalize and entity flags, synsetsName and params have no
     * effect here.
     */
    @Override
    public TermList analyze(String text, String field, boolean isNeedNormalize, boolean isNeedNERInfo, String synsetsName,
                            Bundle params) {

        TermList termList = new TermList();

        XLSFileSegmenter segment = new XLSFileSegmenter();
        List<SimpleTerm> terms = segment.segment(text,null);

        for (SimpleTerm term : terms) {
            // Every term is added as original with its own type as termType, so a repeated word
            // only raises freq and adds positions up to the cap.
            termList.addTermEn(term, field, true, "", term.getType());
        }
        return termList;
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean lowercase, Bundle params) {
        IndexTermList indexTermList = new IndexTermList();
        XLSFileSegmenter segment = new XLSFileSegmenter();
        List<SimpleTerm> terms = segment.segment(text,null);
        for (SimpleTerm term : terms)
        {
            indexTermList.addTerm(term.getWord(),term.getPosOfTerm());
        }
        return indexTermList;
    }
}
