/*
 * Turns text into terms by sending it to the shared DA analyzer and packaging the result. analyze
 * builds a TermList for queries and can add synonym and NER data to it, while analyzeIndex builds
 * an IndexTermList for indexing. Index text is read whole and cut into batches of at most
 * TEXT_MAX_LEN characters, each ending at the last delimiter in its window. Each batch is analyzed
 * on its own, and its term positions are shifted by the number of characters in the batches before
 * it. Subclasses reuse these paths and either change the command string or preprocess the text
 * first.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.DASynTermInfo;
import com.search.dalib.DATermInfo;
import com.search.dalib.NerEntity;
import com.search.dalib.NlpResponse;
import com.search.queryparser.base.IStream;
import com.search.queryparser.init.DAUtil;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.utils.DataUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BaseTextParser implements ITextParser {
    protected static final String TAG = BaseTextParser.class.getSimpleName();

    /**
     * Upper bound, in characters, of each piece handed to the analyzer by split and by the index
     * batching code.
     */
    protected static final int TEXT_MAX_LEN = 5000;

    /**
     * Batch cut points: for a window of text, the largest lastIndexOf over all of these strings
     * sets where the window ends, so the cut falls just after the last delimiter of any kind.
     * Every entry is a single character. ComposedIndexTokenizer reuses this list.
     */
    public static final List<String> DELIMITERS = Arrays.asList(
            " ",
            "~",
            "\"",
            "{",
            "[",
            "]",
            "}",
            "!",
            "@",
            "#",
            "$",
            "%",
            "^",
            "&",
            "*",
            "(",
            ")",
            "+",
            "=",
            "|",
            "\\",
            "/",
            "<",
            ">",
            "！",
            "!",
            "￥",
            "…",
            ";",
            "；",
            "（",
            "）",
            "—",
            ":",
            "：",
            "【",
            "】",
            ",",
            "，",
            ".",
            "。",
            "、",
            "?",
            "？",
            "-",
            "“",
            "”"
    );

    /**
     * Taken from the ResourceManager singleton when the instance is created. Every analysis path
     * checks it for null and returns null instead of throwing.
     */
    protected DAUtil mDaUtil = ResourceManager.getInstance().getDAUtil();

    public BaseTextParser() {
        QpLog.d(TAG, String.format("Start to create textParser[%s]", BaseTextParser.class.getSimpleName()));
        // A missing analyzer is only logged here; construction still succeeds and each call deals
        // with the null.
        if (mDaUtil == null) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!",
                    BaseTextParser.class.getSimpleName()));
        }
    }

    @Override
    public String normalize(final String text) {
        return text;
    }

    /**
     * Returns null when the text is empty, the analyzer is missing, or the analyzer gives no
     * response or no terms. With sua set, synonyms are keyed by their original term and NER
     * results by each entity string before any word term is added, because the word loop looks up
     * both maps by term text.
     */
    @Override
    public TermList analyze(String text, String field, boolean searchType, boolean sua, String comm, Bundle extra) {
        TermList termList = new TermList();
        if (TextUtils.isEmpty(text)) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!",
                    BaseTextParser.class.getSimpleName()));
            return null;
        }

        if (mDaUtil == null) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!",
                    BaseTextParser.class.getSimpleName()));

            return null;
        }
        //1.通过da分析，获取word_list 以及 syn_word_list
        NlpResponse nr = mDaUtil.analyze(text, comm);
        if (nr == null) {
            QpLog.e(TAG, "mDaUtil nr is null" + "command is:" + comm);
            return null;
        }
        if (DataUtils.isListNullOrEmpty(nr.getTerms())) {
            QpLog.e(TAG, "mDaUtil nr is null" + "command is:" + comm);
            return null;
        }

        List<DATermInfo> dATermInfos = nr.getTerms();
        List<DASynTermInfo> dASynTermInfos = nr.getSynTerms();
        List<DANerTermInfo> nerTermInfoList = nr.getNerTerms();
        if(dATermInfos == null || DataUtils.isListNullOrEmpty(dATermInfos)){
            QpLog.i(TAG, "Attention! mDaUtil analyze dATermInfos is null");
            return null;
        }

        // Synonym and NER data are collected only when sua is true; otherwise every term is added
        // as a plain original term.
        if (sua && dASynTermInfos != null && !DataUtils.isListNullOrEmpty(dASynTermInfos)) {
            //sua近义词
            for (DASynTermInfo daSynTermInfo : dASynTermInfos) {
                termList.addSynTerm(daSynTermInfo.getOriTerm(), daSynTermInfo);
            }
        }

        if (sua && nerTermInfoList != null && !DataUtils.isListNullOrEmpty(nerTermInfoList)) {
            //NER列表
            for (DANerTermInfo daNerTermInfo : nerTermInfoList) {
                StringBuilder sb = new StringBuilder("");
                // The descriptive text is built only when logging is enabled; otherwise an empty
                // string is logged below.
                if (QpLog.isLoggable()) {
                    sb.append(String.format("==================daNerTermInfo + "
                                    + "\nner_name = [%s] + "
                                    + "\n +\u3000 brief = [%f] + \n",
                            daNerTermInfo.getNer_name(),daNerTermInfo.getBelief()));
                }
                for (NerEntity nerEntity : daNerTermInfo.getEntity()) {
                    if (QpLog.isLoggable()) {
                        sb.append(String.format("ner_EntityInfos: " + " ner_entity=[%s] ner_Tag=[%s] term_cnt=[%d]",
                                nerEntity.getNer_entity(), nerEntity.getNer_tag(),nerEntity.getTerm_cnt()));
                    }
                    // A NER result with several entities is registered under each entity string,
                    // so a term that matches any of them gets the whole result.
                    termList.addNerTerm(nerEntity.getNer_entity(), daNerTermInfo);
                }
                QpLog.d(TAG, sb.toString());
            }
        }

        // 近义词HashMap
        HashMap<String, DASynTermInfo> synTermInfoHashMap = termList.getSynMap();
        HashMap<String, List<DANerTermInfo>> nerTermInfoHashMap = termList.getNerMap();
        for (DATermInfo datermInfo : dATermInfos) {
            String word = datermInfo.getTerm();
            // A term whose text equals a registered NER entity goes through setTermInfo, which
            // makes it non-omittable and attaches its NER results; other terms keep the analyzer's
            // canOmit flag. Both kinds are marked as original terms and, when sua is set, get the
            // synonym entry keyed by the same text.
            if (sua && nerTermInfoHashMap != null && nerTermInfoHashMap.containsKey(word)) {
                //2.1 如果是Ner词
                TermList.TermInfo term = setTermInfo(termList, datermInfo, field);
                // addAndGetTerm may return null, in which case the term gets no further setup.
                if(term != null) {
                    term.setOriTerm(true);
                    DASynTermInfo tmp = synTermInfoHashMap.get(word);
                    // Ner词如果存在于syn词典，同时设置近义词信息
                    if (sua && tmp != null) {
                        term.setSynTermInfo(tmp);
                    }
                }

            } else {
                TermList.TermInfo term = termList.addAndGetTerm(datermInfo.getTerm(), datermInfo.getPos(), field,
                        datermInfo.getImportance());
                if(term != null) {
                    term.setCanOmited(datermInfo.getCanOmit());
                    //2.Ori词
                    term.setOriTerm(true);
                    DASynTermInfo tmp = synTermInfoHashMap.get(word);
                    if (sua && tmp != null) {
                        //2.1 获取Ori词的近义词
                        term.setSynTermInfo(tmp);
                    }
                }
            }
        }
        return termList;
    }

    @Override
    public TermList merge(TermList list) {
        return null;
    }

    @Override
    public List<String> split(IStream input, int maxLength, List<String> splitters) {
        return null;
    }

    @Override
    public List<String> split(String text) {
        return split(text, TEXT_MAX_LEN, DELIMITERS);
    }
    
    /**
     * Reads the whole stream into memory, appending lines with nothing between them, then analyzes
     * the result as a string. Returns null for a null or empty stream. Once the try block is
     * entered, the finally block closes the stream on every path, including the empty-input return
     * and any exception.
     */
    @Override
    public IndexTermList analyzeIndex(IStream stream, boolean searchType, Bundle extra) {
        
        if (stream == null) {
            QpLog.e(TAG, "analyze Stream is NULL!");
            return null;
        }
        
        try {
            long start = System.currentTimeMillis();
            stream.open();
            StringBuilder sb = new StringBuilder();
            int line_count = 0;
            String line = stream.readLine();
            while (line != null) {
                sb.append(line);
                line = stream.readLine();
                line_count++;
            }

            QpLog.d(TAG, "read file cost " + (System.currentTimeMillis() - start) + "ms,\nTotal lines is "
                    + line_count + "\ntext length is " + sb.length());

            if (sb.length() == 0) {
                QpLog.e(TAG, "test read from stream is NULL!");
                return null;
            }

            // searchType is passed on so that the string overload decides whether to normalize.
            return analyzeIndex(sb.toString(), searchType, extra);
        }
        finally {
            stream.close();
        }
    }

    @Override
    public IndexTermList analyzeIndex(String text, boolean searchType, Bundle extra) {
        // Only search-type input goes through normalize, which returns the text unchanged in this
        // class; subclasses can override it.
        String normalizedText = searchType ? normalize(text) : text;
        return SplitAndAnalyzeIndex(normalizedText, searchType, "COMMAND_NOSTOP_INDEX");
    }


    /**
     * Splits text into pieces no longer than len, each ending just after the last delimiter found
     * in its window; len must be positive. Example with len 5000 and 12000 characters:
     * batchListSize is 3 and the first window covers 0..4999. If that window's last delimiter sits
     * at index 4990, the first piece is characters 0..4990 and the next window starts at 4991. A
     * window with no delimiter is taken whole. Text of up to len characters comes back as one
     * piece, and empty text as an empty list.
     */
    public List<String> split(String text, int len, List<String> splitters) {

        List<String> sentences = new ArrayList<String>();
        float textLength = text.length();
        int batchListSize = (int) Math.ceil(textLength / len);
        int delimiterIndex = 0;
        if (batchListSize == 1) {
            //如果只有一段文本，不进行拆分
            sentences.add(text);
            return sentences;
        }

        while (delimiterIndex < textLength) {
            int maxDelimiterIndex = -1;
            String batch = text.substring(delimiterIndex, Math.min(delimiterIndex + len, text.length()));
            for (String delimiter : splitters) {
                // lastIndexOf gives the delimiter's own index; since every delimiter is one
                // character, index + 1 is just past it.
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

    /**
     * Cuts pieces with the same delimiter rule as split and analyzes each piece at once into the
     * shared result. textOffset counts the characters already consumed, so positions from later
     * pieces follow those of earlier ones.
     */
    private IndexTermList SplitAndAnalyzeIndex(String text, int len, List<String> splitters, boolean searchType, String command) {
        if (TextUtils.isEmpty(text)) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!",
                    BaseTextParser.class.getSimpleName()));
            return null;
        }

        IndexTermList totalIndexTermList = new IndexTermList();
        int textLength = text.length();
        // Used only in the log line below; the loop itself decides the batches.
        int batchListSize = (int) Math.ceil(textLength / (double) len);
        int delimiterIndex = 0;
        int textOffset = 0;
        int maxDelimiterIndex = -1;

        QpLog.d(TAG, "textLength[" + textLength
                + "] batchSize[" + batchListSize
                + "]");

        while (delimiterIndex < textLength) {
            maxDelimiterIndex = -1;
            QpLog.d(TAG, "delimiterIndex = " + delimiterIndex + ", maxLen = " + len + ", textLength = " + textLength);
            // Once fewer than len characters remain, the rest is analyzed as the final piece
            // without looking for a delimiter. Example with len 5000: at delimiterIndex 9000 and
            // textLength 12000, characters 9000..11999 form the last piece. If exactly len
            // characters remain, the loop still cuts at a delimiter.
            if (delimiterIndex + len > textLength) {
                text = text.substring(delimiterIndex, textLength);
                SplitAndAnalyzeIndex(totalIndexTermList, text, true, command, textOffset);
                break;
            }
            String batch = text.substring(delimiterIndex, delimiterIndex + len);
            for (String delimiter : splitters) {
                int index = batch.lastIndexOf(delimiter);
                if (index == -1) {
                    continue;
                }
                maxDelimiterIndex = Math.max(maxDelimiterIndex, index);
            }

            // With no delimiter in the window, the full len characters form the piece; otherwise
            // the piece ends just after the last delimiter and the next window starts there.
            if (maxDelimiterIndex == -1) {
                delimiterIndex += batch.length();
            } else {
                batch = text.substring(delimiterIndex,
                        delimiterIndex + maxDelimiterIndex + 1);
                delimiterIndex += maxDelimiterIndex + 1;
            }

            if (batch.length() < 0.8 * len - 1) {
                QpLog.d(TAG, "batch text length is " + batch.length() + " content is " + batch);
            }


            SplitAndAnalyzeIndex(totalIndexTermList, batch, true, command, textOffset);

            // Advancing by the piece's length keeps textOffset equal to delimiterIndex at the
            // start of every pass.
            textOffset += batch.length();
        }

        return totalIndexTermList;
    }

    /**
     * Entry point for index analysis with the default batch size and delimiters. It returns null
     * when there is no analyzer, so the batching code is not reached in that case.
     */
    public IndexTermList SplitAndAnalyzeIndex(String text, boolean searchType, String command) {
        if (mDaUtil == null) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!",
                    BaseTextParser.class.getSimpleName()));
            return null;
        }

        return SplitAndAnalyzeIndex(text, TEXT_MAX_LEN, DELIMITERS, searchType, command);
    }

    /**
     * Analyzes one piece and adds its terms to totalIndexList, with offset added to each position.
     * Returns null for empty text or a missing analyzer, false when the analyzer gives no
     * response, and true otherwise, including when the response holds no term list.
     */
    public Boolean SplitAndAnalyzeIndex(IndexTermList totalIndexList, String text, boolean searchType, String command, int offset) {
        if (TextUtils.isEmpty(text)) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the text is NULL!",
                    BaseTextParser.class.getSimpleName()));
            return null;
        }

        if (mDaUtil == null) {
            QpLog.e(TAG, String.format("textParser[%s] analyzed failed for the da is NULL!",
                    BaseTextParser.class.getSimpleName()));
            return null;
        }

        //1.通过da分析，获取word_list 以及 syn_word_list
        NlpResponse nr = mDaUtil.analyze(text, command);

        if (nr == null) {
            QpLog.w(TAG, "mDaUtil nr is null");
            return false;
        }

        List<DATermInfo> dATermInfos = nr.getTerms();
        if (dATermInfos == null) {
            return true;
        }

        for (DATermInfo datermInfo : dATermInfos) {
            totalIndexList.addTerm(datermInfo.getTerm(), datermInfo.getPos() + offset, datermInfo.getImportance());
        }

        return true;
    }

    //设置NERTerm
    private TermList.TermInfo setTermInfo(TermList termList, DATermInfo datermInfo, String field){
        // Adds a term that matched a NER entity: its NER list is read from the term list's NER map
        // under the same text, and the term is marked as not omittable.
        String strTerm = datermInfo.getTerm();
        List<DANerTermInfo> nerTermInfos = termList.getNerMap().get(strTerm);
        QpLog.d(TAG, "Term=["+ strTerm+"] has nerTerm");
        TermList.TermInfo term = termList.addAndGetTerm(datermInfo.getTerm(), datermInfo.getPos(), field,
                datermInfo.getImportance());
        if(term == null){
            return term;
        }
        term.setCanOmited(false);
        term.setNerTermInfos(nerTermInfos);
        return term;

    }

    @Override
    public TermList analyze(IStream input, String field, boolean searchType, Bundle extra) {
        return null;
    }
}
