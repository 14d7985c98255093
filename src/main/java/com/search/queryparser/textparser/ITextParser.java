package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.queryparser.base.IStream;

import java.util.List;

/***
 * this is the interface of a textparser
 */
public interface ITextParser {
    /***
     * analyze the input string,return a TermList
     *
     * @param input_stream the string needs to be analyzed
     * @param shouldRepeat should be handled or not
     * @return the termlist for query usage
     */
    TermList analyze(IStream input_stream, String fieldName, boolean shouldRepeat, Bundle b);

    /***
     * analyze the input string,return a TermList
     *
     * @param input_string the string needs to be analyzed
     * @param shouldRepeat  should be handled or not
     * @param split_words split words or not
     * @return the termlist for query usage
     */
    TermList analyze(String input_string, String fieldName, boolean shouldRepeat, boolean split_words, String postFixType, Bundle b);


    /***
     *  analyze the input string,return a IndexTermList
     * @param input_stream the text needs to be analyzed
     * @param shouldRepeat should be handled or not
     * @return  the termlist for query usage
     */
    IndexTermList analyzeIndex(IStream input_stream, boolean shouldRepeat, Bundle b);


    /***
     * analyze the input string,return a indexlist
     * @param input_string the string needs to be analyzed
     * @param shouldRepeat should be handled or not
     * @return the termlist for query usage
     */
    IndexTermList analyzeIndex(String input_string, boolean shouldRepeat, Bundle b);

    /**
     * Callers must allow a null result, since DoubleCharTextParser returns null from both split
     * forms and from merge.
     */
    List<String> split(IStream input_stream, int limit_len,
                       List<String> output);

    /**
     * Callers must also allow analyze and analyzeIndex to return null, as DoubleCharTextParser
     * does for empty input.
     */
    List<String> split(String input_string);

    /**
     * In DoubleCharTextParser this removes spaces, converts to simplified characters and
     * lowercases.
     */
    String normalize(String input_str);

    /**
     * This is combine term list for a group of terms, like a OR ( term1 term2
     * term3 ... ) expr
     */
    TermList merge(TermList input);

}
