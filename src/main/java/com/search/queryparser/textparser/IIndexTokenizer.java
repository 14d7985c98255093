/*
 * Contract for turning a string or an IStream into an IndexTermList, with each form also offered
 * with an int offset argument.
 */
package com.search.queryparser.textparser;

import com.search.queryparser.base.IStream;

public interface IIndexTokenizer {

    IndexTermList parse(String text);

    IndexTermList parse(String text, int offset);

    IndexTermList parse(IStream input_stream);

    IndexTermList parse(IStream input_stream, int offset);
}
