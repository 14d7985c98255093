/*
 * Turns text into terms by running an EnHolidaySegmenter and copying what it returns. Query
 * analysis adds each segmented term with its segmenter-assigned type to a TermList through
 * addTermEn. Index analysis records each term's word at the segmenter's position in an
 * IndexTermList.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.segmenter.EnHolidaySegmenter;

import java.util.List;

public class EnHolidayTextParser extends EnBaseTextParser {
    private static final String TAG = EnHolidayTextParser.class.getSimpleName();

    @Override
    public TermList analyze(String text, String fieldName,
                            boolean shouldRepeat, boolean isSplit, String postFixType,
                            Bundle extras) {
        // A fresh segmenter is built on each call; shouldRepeat, isSplit, postFixType and extras
        // are ignored.
        TermList list = new TermList();
        EnHolidaySegmenter segmenter = new EnHolidaySegmenter();
        List<SimpleTerm> terms = segmenter.segment(text, null);
        for (SimpleTerm term : terms) {
            list.addTermEn(term, fieldName, true, "", term.getType());
        }
        return list;
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean isNormalized, Bundle extras) {
        // isNormalized and extras are not read. A word the segmenter returns more than once raises
        // that term's frequency instead of adding a second entry.
        IndexTermList list = new IndexTermList();
        EnHolidaySegmenter segmenter = new EnHolidaySegmenter();
        List<SimpleTerm> terms = segmenter.segment(text, null);
        for (SimpleTerm term : terms) {
            list.addTerm(term.getWord(), term.getPosOfTerm());
        }
        return list;
    }
}
