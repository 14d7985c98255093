/*
 * Builds index term lists by running text through a chain of normalizers and then a segmenter.
 * Text is handled in pieces of at most MAX_SUB_STRING_LENGTH characters, each cut just after the
 * last delimiter from BaseTextParser.DELIMITERS. String input is split up front, while stream
 * input is consumed bit by bit with a carry-over buffer. putTermsToIndexTermList then merges the
 * segmented pieces and renumbers their term positions so that each piece continues after the one
 * before.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.base.IStream;
import com.search.queryparser.normalizer.INormalizer;
import com.search.queryparser.segmenter.ISegmenter;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComposedIndexTokenizer implements IIndexTokenizer {
    private static final int MAX_SUB_STRING_LENGTH = 10000;
    private static final String TAG = ComposedIndexTokenizer.class.getSimpleName();
    /**
     * Applied in list order by normalize, each normalizer receiving the previous one's output.
     */
    private final List<INormalizer> mNormalizers;
    private final ISegmenter mSegmenter;

    /**
     * Passed to every segment call; null when the two-argument constructor is used.
     */
    private Bundle mBundle;

    public ComposedIndexTokenizer(List<INormalizer> mNormalizers, ISegmenter mSegmenter) {
        this.mNormalizers = mNormalizers;
        this.mSegmenter = mSegmenter;
    }

    public ComposedIndexTokenizer(List<INormalizer> mNormalizers, ISegmenter mSegmenter, Bundle bundle) {
        this.mNormalizers = mNormalizers;
        this.mSegmenter = mSegmenter;
        this.mBundle = bundle;
    }

    @Override
    public IndexTermList parse(String text) {
        return parse(text, -1);
    }

    @Override
    public IndexTermList parse(String text, int numPosProcessKeepAtMostToken) {
        // The position limit is handed to IndexTermList; the one-argument overload passes -1.
        final IndexTermList result = new IndexTermList(numPosProcessKeepAtMostToken);

        putTermsToIndexTermList(result, split(text, MAX_SUB_STRING_LENGTH).stream()
                .map(this::normalize)
                .map(subText -> mSegmenter.segment(subText, mBundle))
                .collect(Collectors.toList()));
        return result;
    }


    @Override
    public IndexTermList parse(IStream stream) {
        return parse(stream, -1);
    }

    /**
     * Returns null if the stream cannot be opened. Each round fills the buffer back up to
     * MAX_SUB_STRING_LENGTH characters. A short buffer means the stream is exhausted, so it is
     * processed whole and the loop ends. Otherwise the text up to and including the last delimiter
     * is processed and the remainder is carried into the next round. Example: a full buffer of
     * 10000 whose last delimiter is at 9950 processes 9951 characters, keeps 49, and asks the
     * stream for 9951 more.
     */
    @Override
    public IndexTermList parse(IStream stream, int numPosProcessKeepAtMostToken) {
        if (!stream.open()) {
            QpLog.w(TAG, "open IStream failed!return null");
            return null;
        }
        final IndexTermList result = new IndexTermList(numPosProcessKeepAtMostToken);
        // 用List 存每个subString 的结果
        final List<List<SimpleTerm>> allTerms = new ArrayList<>();
        String extractBuf = stream.consume(MAX_SUB_STRING_LENGTH);
        while (!TextUtils.isEmpty(extractBuf)) {
            if (extractBuf.length() < MAX_SUB_STRING_LENGTH) {
                allTerms.add(processText(extractBuf));
                break;
            } else {
                // 截到缓冲中最后一个分隔符为止，没有分隔符时取整个缓冲
                int maxDelimiterIndex = -1;
                for (String delimiter : BaseTextParser.DELIMITERS) {
                    maxDelimiterIndex = Math.max(maxDelimiterIndex, extractBuf.lastIndexOf(delimiter));
                }
                String subString = maxDelimiterIndex != -1
                        ? extractBuf.substring(0, maxDelimiterIndex + 1)
                        : extractBuf;
                allTerms.add(processText(subString));
                extractBuf = extractBuf.substring(subString.length());
                extractBuf += stream.consume(MAX_SUB_STRING_LENGTH - extractBuf.length());
            }
        }
        putTermsToIndexTermList(result,allTerms);
        return result;
    }

    private List<SimpleTerm> processText(String subString) {
        return mSegmenter.segment(normalize(subString), mBundle);
    }

    /**
     * Each piece's term positions are shifted by lastPos, which grows by the piece's last position
     * plus one. Example: if the first piece's last term is at position 7, second-piece terms at 0,
     * 1 and 2 are stored at 8, 9 and 10. Null or empty pieces add nothing and leave lastPos
     * unchanged.
     */
    private static void putTermsToIndexTermList(IndexTermList result, List<List<SimpleTerm>> batchedTerms) {
        if (batchedTerms == null || batchedTerms.isEmpty()) {
            return;
        }
        int lastPos = 0;
        for (List<SimpleTerm> oneBatch : batchedTerms) {
            if (oneBatch == null || oneBatch.isEmpty()) {
                continue;
            }
            for (SimpleTerm typeSegmentTerm : oneBatch) {
                result.addTerm(typeSegmentTerm.getWord(), typeSegmentTerm.getPosOfTerm() + lastPos);
            }
            // 下一批的位置从本批最后一个词的位置之后开始
            if (!oneBatch.isEmpty()) {
                lastPos += (oneBatch.get(oneBatch.size() - 1).getPosOfTerm() + 1);
            } else {
                QpLog.w(TAG, "oneBatchTerms is Empty!");
            }
        }
    }

    /**
     * With an empty normalizer list the text is returned unchanged.
     */
    public String normalize(String text) {
        String normalizeText = text;

        for (INormalizer normalizer : mNormalizers) {
            normalizeText = normalizer.normalize(normalizeText);
        }
        return normalizeText;
    }

    /**
     * Uses the same cutting rule as BaseTextParser.split with the shared delimiter list. Text of
     * at most len characters is one piece and empty text gives an empty list. Otherwise each piece
     * ends just after the last delimiter in its window, or is the full window when there is none.
     */
    public List<String> split(String text, int len) {
        List<String> sentences = new ArrayList<>();
        long textLength = text.length();
        int batchListSize = (int) Math.ceil(textLength / (double) len);
        int delimiterIndex = 0;
        if (batchListSize == 1) {
            //如果只有一段文本，不进行拆分
            sentences.add(text);
            return sentences;
        }

        while (delimiterIndex < textLength) {
            int maxDelimiterIndex = -1;
            String batch = text.substring(delimiterIndex, Math.min(delimiterIndex + len, text.length()));
            for (String delimiter : BaseTextParser.DELIMITERS) {
                int index = batch.lastIndexOf(delimiter);
                if (index == -1) {
                    continue;
                }
                maxDelimiterIndex = Math.max(maxDelimiterIndex, index);
            }

            if (maxDelimiterIndex == -1) {
                sentences.add(batch);
                delimiterIndex += batch.length();
            } else {
                sentences.add(text.substring(delimiterIndex,
                        delimiterIndex + maxDelimiterIndex + 1));
                delimiterIndex += maxDelimiterIndex + 1;
            }
        }
        return sentences;
    }
}
