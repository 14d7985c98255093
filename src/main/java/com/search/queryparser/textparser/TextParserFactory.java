/*
 * Looks up query text parsers by tokenizer name and builds index tokenizers from one or more
 * names. A text parser is created once per name by reflection and cached in a static map.
 * getIndexTextParser prefers a single named text parser wrapped in CommonTextParserAdapter.
 * Otherwise it composes normalizers and one segmenter from the normalizer and segmenter factories.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;
import android.util.Log;

import com.search.queryparser.normalizer.INormalizer;
import com.search.queryparser.normalizer.NormalizerFactory;
import com.search.queryparser.segmenter.ISegmenter;
import com.search.queryparser.segmenter.SegmenterFactory;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.Reflection;

import java.util.HashMap;
import java.util.List;

public class TextParserFactory
{
    private static final String TAG = "TextParserFactory";
    /**
     * Cache keyed by tokenizer name. It is read and written only inside the synchronized
     * getTextParser, and it also keeps names whose creation failed, mapped to null.
     */
    private static HashMap<String, ITextParser> textParserHashMap = new HashMap<String, ITextParser>();
    private static final String TEXT_PARSER_CLASS_SUFFIX = "TextParser";
    private static volatile TextParserFactory instance;

    /**
     * A one-element list first tries a text parser of that name. When none exists, or the list has
     * any other size including zero, every name is offered to the normalizer and segmenter
     * factories, and having no segmenter throws IllegalArgumentException.
     */
    public static IIndexTokenizer getIndexTextParser(List<String> tokenizers)
    {
        if (tokenizers.size() == 1)
        {
            ITextParser tokenizer = getTextParser(tokenizers.get(0));
            if (tokenizer != null)
            {
                return new CommonTextParserAdapter(tokenizer);
            }
        }
        List<INormalizer> normalizers = NormalizerFactory.getNormalizer(tokenizers);
        ISegmenter segmenter = SegmenterFactory.getSegmenter(tokenizers);
        if (segmenter == null)
        {
            throw new IllegalArgumentException("can not find segmenter in tokenizer:" + tokenizers);
        }
        return new ComposedIndexTokenizer(normalizers, segmenter);
    }

    /**
     * Same selection as the overload above, with the bundle handed on to whichever tokenizer is
     * built.
     */
    public static IIndexTokenizer getIndexTextParser(List<String> tokenizers,Bundle bundle)
    {
        if (tokenizers.size() == 1)
        {
            ITextParser tokenizer = getTextParser(tokenizers.get(0));
            if (tokenizer != null)
            {
                return new CommonTextParserAdapter(tokenizer, bundle);
            }
        }
        List<INormalizer> normalizers = NormalizerFactory.getNormalizer(tokenizers);
        ISegmenter segmenter = SegmenterFactory.getSegmenter(tokenizers);
        if (segmenter == null)
        {
            throw new IllegalArgumentException("can not find segmenter in tokenizer:" + tokenizers);
        }
        return new ComposedIndexTokenizer(normalizers, segmenter,bundle);
    }

    /**
     * Get the specified textParser, if not exist, it will return null
     */
    public static synchronized ITextParser getTextParser(String tokenizerName)
    {
        // On a cache miss the class name is the package name, a dot, the tokenizer name and
        // "TextParser". For example, "XLSFile" gives
        // com.search.queryparser.textparser.XLSFileTextParser, built with an empty parameter list.
        ITextParser textParser = null;
        if (textParserHashMap.containsKey(tokenizerName))
        {
            textParser = textParserHashMap.get(tokenizerName);
        } else
        {
            Class[] paramsTypes = new Class[] {};
            String[] paramsInst = new String[] {};
            String tokenizerClassName = tokenizerName + TEXT_PARSER_CLASS_SUFFIX;
            textParser = (ITextParser) Reflection.getInstance(TextParserFactory.class.getPackage().getName() + "." + tokenizerClassName,
                    paramsTypes, paramsInst);

            // The result is cached even when null, so a failed name keeps returning null on later
            // calls without another reflection attempt.
            textParserHashMap.put(tokenizerName, textParser);
            if(textParser==null)
            {
                Log.e(TAG,"create text parser fail, className["+tokenizerName+"]");
            }else
            {
                QpLog.d(TAG,"create text parser success and put it into the map, name["+tokenizerName+"].");
            }
        }
        return textParser;
    }
}
