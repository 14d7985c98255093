/*
 * Exposes an ITextParser through the IIndexTokenizer interface. Each parse call forwards to the
 * parser's analyzeIndex with searchType set to true and the stored Bundle, which stays null when
 * the one-argument constructor is used. Requests to keep per-token position lists are rejected,
 * because the wrapped parser has no such option.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.base.IStream;

public class CommonTextParserAdapter implements IIndexTokenizer {

    private final ITextParser mDelegatedTextParser;
    private Bundle mBundle;

    public CommonTextParserAdapter(ITextParser delegatedTextParser) {
        mDelegatedTextParser = delegatedTextParser;
    }

    public CommonTextParserAdapter(ITextParser delegatedTextParser, Bundle bundle) {
        mDelegatedTextParser = delegatedTextParser;
        mBundle = bundle;
    }
    @Override
    public IndexTermList parse(String text) {
        return mDelegatedTextParser.analyzeIndex(text, true, mBundle);
    }

    @Override
    public IndexTermList parse(String text, int numPosProcessKeepAtMostToken) {
        // Only a positive limit is refused; zero or a negative value falls back to the plain
        // parse.
        if (numPosProcessKeepAtMostToken > 0) {
            throw new UnsupportedOperationException("old version textparser do not support position list,textparser type = ["
                + mDelegatedTextParser.getClass().getSimpleName() + "]");
        }
        return parse(text);
    }

    @Override
    public IndexTermList parse(IStream stream) {
        return mDelegatedTextParser.analyzeIndex(stream, true, mBundle);
    }

    @Override
    public IndexTermList parse(IStream stream, int numPosProcessKeepAtMostToken) {
        if (numPosProcessKeepAtMostToken > 0) {
            throw new UnsupportedOperationException("old version textparser do not support position list,textparser type = ["
                + mDelegatedTextParser.getClass().getSimpleName() + "]");
        }
        return parse(stream);
    }
}
