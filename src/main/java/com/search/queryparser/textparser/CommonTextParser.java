/*
 * Implements every ITextParser method by returning null, so no call produces terms, normalized
 * text or pieces.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.base.IStream;

import java.util.List;

/**
 * Wrapping it in CommonTextParserAdapter therefore yields a null IndexTermList from each parse
 * call.
 */
public class CommonTextParser implements ITextParser {
    @Override
    public TermList analyze(String str, String field, boolean silence, boolean filterStopWords, String vocabularyId, Bundle extra) {
        return null;
    }

    @Override
    public TermList analyze(IStream stream, String field, boolean silence, Bundle extra) {
        return null;
    }
    
    @Override
    public IndexTermList analyzeIndex(IStream stream, boolean searchType, Bundle extra) {
        return null;
    }

    @Override
    public String normalize(String text) {
        return null;
    }

    @Override
    public TermList merge(TermList list) {
        return null;
    }

    @Override
    public List<String> split(String text) { return null; }

    @Override
    public List<String> split(IStream input, int maxLength, List<String> splitters) {
        return null;
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean searchType, Bundle extra) {
        return null;
    }
}
