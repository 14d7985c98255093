// Stands in for the language engine inside the native libdalib.so (JNI library of
// com.search.queryparser.init.DAUtil). stubs/native/dalib/dalib.c forwards each native method of
// DAUtil to the static method of the same name here; the work is done by HanLP portable
// (segmentation, part of speech, synonyms, keywords, pinyin, traditional to simplified) and
// pinyin4j (all readings of a character). Custom dictionaries (PlaintextHashSet: one word a line,
// PlaintextKv: word, tab, value) are inserted into HanLP's CustomDictionary and reported back as
// named entities / tags under their DictName; the stop words come from
// <resDir>/data/jieba_dict/stop_words.utf8 and are reported as the entity "inner_stopword".
package com.search.dalibstub;

import android.os.Parcel;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.corpus.synonym.Synonym;
import com.hankcs.hanlp.dictionary.CoreDictionary;
import com.hankcs.hanlp.dictionary.CoreSynonymDictionary;
import com.hankcs.hanlp.dictionary.CustomDictionary;
import com.hankcs.hanlp.dictionary.common.CommonSynonymDictionary;
import com.hankcs.hanlp.seg.Segment;
import com.hankcs.hanlp.seg.common.Term;
import com.hankcs.hanlp.summary.TextRankKeyword;
import com.search.dalib.DANerTermInfo;
import com.search.dalib.DASynTermInfo;
import com.search.dalib.DATermInfo;
import com.search.dalib.NativeDictConfig;
import com.search.dalib.NerEntity;
import com.search.dalib.NlpResponse;
import com.search.dalib.SimpleTerm;
import com.search.dalib.StrToPinyinRes;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DaLib {
    private static final String STOP_WORDS_FILE = "/data/jieba_dict/stop_words.utf8";
    private static final String INNER_STOPWORD = "inner_stopword";

    /** dict folder -> configs handed over by setDictConfigs / buildJiebaCache */
    private static final Map<String, NativeDictConfig[]> CONFIGS = new ConcurrentHashMap<>();
    /** dict folder -> dict name -> word -> value (the word itself for a hash set) */
    private static final Map<String, Map<String, Map<String, String>>> DICTS = new ConcurrentHashMap<>();
    private static final Set<String> STOP_WORDS = ConcurrentHashMap.newKeySet();
    private static final Set<String> INSERTED = ConcurrentHashMap.newKeySet();
    private static volatile boolean sLoggable;

    private DaLib() {
    }

    public static synchronized boolean InitLibJni(String resDir) {
        try {
            STOP_WORDS.clear();
            for (String line : Files.readAllLines(Paths.get(resDir + STOP_WORDS_FILE), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    STOP_WORDS.add(line.trim());
                }
            }
        } catch (IOException e) {
            return false;
        }
        for (Map.Entry<String, NativeDictConfig[]> e : CONFIGS.entrySet()) {
            loadFolder(e.getKey(), e.getValue(), new ArrayList<>());
        }
        syncCustomDictionary();
        return true;
    }

    public static void setDalibLoggable(boolean withLog) {
        sLoggable = withLog;
    }

    public static void setDictConfigs(String name, NativeDictConfig[] configs) {
        CONFIGS.put(name, configs);
    }

    /** Full rebuild: every folder is loaded again; returns the names of the dicts that failed. */
    public static synchronized String[] buildJiebaCache(String[] folders, NativeDictConfig[][] configs, String filePath) {
        List<String> failed = new ArrayList<>();
        CONFIGS.clear();
        DICTS.clear();
        for (int i = 0; i < folders.length; i++) {
            CONFIGS.put(folders[i], configs[i]);
            loadFolder(folders[i], configs[i], failed);
        }
        syncCustomDictionary();
        return failed.toArray(new String[0]);
    }

    /** Incremental update: only the folder filePath is loaded again. */
    public static synchronized String[] updateDictInstantly(String[] folders, NativeDictConfig[][] configs, String filePath) {
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < folders.length; i++) {
            if (folders[i].equals(filePath)) {
                CONFIGS.put(folders[i], configs[i]);
                loadFolder(folders[i], configs[i], failed);
            }
        }
        syncCustomDictionary();
        return failed.toArray(new String[0]);
    }

    public static synchronized void clearCustomDictsInRam(String filePath, String[] dictNames) {
        Map<String, Map<String, String>> folder = DICTS.get(filePath);
        if (folder != null) {
            for (String name : dictNames) {
                folder.remove(name);
            }
        }
        syncCustomDictionary();
    }

    private static void loadFolder(String folder, NativeDictConfig[] configs, List<String> failed) {
        Map<String, Map<String, String>> dicts = new ConcurrentHashMap<>();
        for (NativeDictConfig config : configs) {
            Map<String, String> words = new HashMap<>();
            try {
                boolean kv = "PlaintextKv".equals(config.getDictType());
                for (String line : Files.readAllLines(Paths.get(folder, config.getDictFileName()), StandardCharsets.UTF_8)) {
                    String[] parts = line.trim().split("\t", 2);
                    if (!parts[0].isEmpty()) {
                        words.put(parts[0], kv && parts.length > 1 ? parts[1].trim() : parts[0]);
                    }
                }
                dicts.put(config.getDictName(), words);
            } catch (IOException | RuntimeException e) {
                failed.add(config.getDictName());
            }
        }
        DICTS.put(folder, dicts);
    }

    /** Makes HanLP's CustomDictionary hold exactly the words of the loaded dicts. */
    private static void syncCustomDictionary() {
        Set<String> now = new HashSet<>();
        for (Map<String, Map<String, String>> folder : DICTS.values()) {
            for (Map<String, String> words : folder.values()) {
                now.addAll(words.keySet());
            }
        }
        for (String word : INSERTED) {
            if (!now.contains(word)) {
                CustomDictionary.remove(word);
                INSERTED.remove(word);
            }
        }
        for (String word : now) {
            // words HanLP already knows keep their own part of speech
            if (!CoreDictionary.contains(word) && INSERTED.add(word)) {
                CustomDictionary.insert(word, "nz 1024");
            }
        }
    }

    private static List<Term> segment(String text, int indexMode) {
        Segment segment = HanLP.newSegment().enableCustomDictionary(true).enableOffset(true);
        if (indexMode > 0) {
            segment.enableIndexMode(indexMode);
        }
        List<Term> terms = new ArrayList<>();
        for (Term term : segment.seg(text)) {
            if (!term.word.trim().isEmpty() && !term.nature.startsWith("w")) {
                terms.add(term);
            }
        }
        return terms;
    }

    /** HanLP's tag, except that a word of ASCII letters gets jieba's "eng", which the callers test for */
    private static String pos(Term term) {
        return term.word.matches("[A-Za-z]+") ? "eng" : term.nature.toString();
    }

    private static float importance(Term term) {
        if (STOP_WORDS.contains(term.word)) {
            return 0.1f;
        }
        String nature = term.nature.toString();
        return nature.startsWith("n") || nature.startsWith("v") || nature.startsWith("t") ? 1.0f : 0.5f;
    }

    /** dict name -> value, over the dicts of one folder, or of all folders when folder is null */
    private static Map<String, String> lookup(String word, String folder) {
        Map<String, String> hits = new HashMap<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> f : DICTS.entrySet()) {
            if (folder != null && !folder.equals(f.getKey())) {
                continue;
            }
            for (Map.Entry<String, Map<String, String>> dict : f.getValue().entrySet()) {
                String value = dict.getValue().get(word);
                if (value != null) {
                    hits.put(dict.getKey(), value);
                }
            }
        }
        return hits;
    }

    /** mode 0 exact, 1 for search (long words and their sub-words), 2 full (every dictionary word) */
    public static SimpleTerm[] wordCut(String str, boolean hmm, int mode) {
        List<Term> terms = segment(str, mode == 0 ? 0 : mode == 1 ? 2 : 1);
        SimpleTerm[] result = new SimpleTerm[terms.size()];
        for (int i = 0; i < result.length; i++) {
            Term t = terms.get(i);
            result[i] = new SimpleTerm(t.word, SimpleTerm.DEFAULT_WEIGHT, t.offset, t.offset,
                    t.offset, t.offset + t.length(), pos(t));
        }
        return result;
    }

    /**
     * Stop words are left out, as the index and query commands must agree on them, except for the
     * NOSTOP commands, which keep them omittable and named "inner_stopword". Index commands
     * (…_INDEX) cut for search and give their terms in lower case, the case the searches look
     * them up in (queries are lower-cased before analysis); query commands add HanLP's
     * equal-meaning synonyms.
     */
    public static NlpResponse analyze(String sentence, String command) {
        boolean index = command != null && command.endsWith("_INDEX");
        boolean keepStop = command != null && command.contains("NOSTOP");
        NlpResponse response = new NlpResponse();
        List<Term> terms = segment(sentence, index ? 2 : 0);
        StringBuilder expression = new StringBuilder();
        StringBuilder termList = new StringBuilder();
        int n = 0;
        for (Term t : terms) {
            boolean stop = STOP_WORDS.contains(t.word);
            if (stop && !keepStop) {
                continue;
            }
            String word = index ? t.word.toLowerCase(Locale.ROOT) : t.word;
            DATermInfo info = new DATermInfo();
            info.setFullProperty(t.length(), 1, t.offset, importance(t), 1.0f, stop ? 1.0f : 0.0f, stop,
                    word, pos(t));
            info.setOffset(t.offset);
            for (String p : termPinyins(word)) {
                info.addPinyinList(p);
            }
            response.addTerm(info);
            Map<String, String> hits = lookup(t.word, null);
            if (stop) {
                hits.put(INNER_STOPWORD, t.word);
            }
            for (Map.Entry<String, String> hit : hits.entrySet()) {
                DANerTermInfo ner = new DANerTermInfo();
                ner.setNer_name(hit.getKey());
                ner.setBelief(1.0f);
                ner.setEntity(new NerEntity[] {new NerEntity(new int[] {n}, 1, hit.getValue(), t.word)});
                response.addNerTerm(ner);
            }
            if (!index && !stop) {
                addSynonyms(response, t.word, n);
            }
            expression.append(n == 0 ? "" : "&").append('$').append(n);
            termList.append(n == 0 ? "" : " ").append(word);
            n++;
        }
        response.setExpression(expression.toString());
        response.setTerm_list(termList.toString());
        return response;
    }

    private static void addSynonyms(NlpResponse response, String word, int termIndex) {
        CommonSynonymDictionary.SynonymItem item = CoreSynonymDictionary.get(word);
        if (item == null || item.type != Synonym.Type.EQUAL) {
            return;
        }
        int count = 0;
        for (Synonym synonym : item.synonymList) {
            // HanLP's groups also hold single characters and looser words: keep the first two
            // words of two or more characters
            if (synonym.realWord.equals(word) || synonym.realWord.length() < 2 || count++ >= 2) {
                continue;
            }
            Parcel p = Parcel.obtain();
            p.writeInt(0);
            p.writeIntArray(new int[] {termIndex});
            p.writeInt(1);
            p.writeFloat(1.0f);
            p.writeLong(0L);
            p.writeString(synonym.realWord);
            p.writeString(word);
            p.setDataPosition(0);
            response.addSynTerm(DASynTermInfo.CREATOR.createFromParcel(p));
            p.recycle();
        }
    }

    /** Terms with part of speech, weight, stop-word flag and the names of the dicts of dictPath that hold them. */
    public static AnalyzedTerm[] simpleAnalyze(String sentence, String dictPath, String pkg) {
        List<Term> terms = segment(sentence, 0);
        AnalyzedTerm[] result = new AnalyzedTerm[terms.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toAnalyzedTerm(terms.get(i), importance(terms.get(i)), i, dictPath);
        }
        return result;
    }

    public static AnalyzedTerm[] simpleKeywordsExtract(String sentence, String dictPath, int hit) {
        List<Term> terms = segment(sentence, 0);
        Map<String, Float> ranks = new TextRankKeyword().getTermAndRank(sentence, hit);
        List<AnalyzedTerm> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < terms.size(); i++) {
            Term t = terms.get(i);
            if (ranks.containsKey(t.word) && seen.add(t.word)) {
                result.add(toAnalyzedTerm(t, ranks.get(t.word), i, dictPath));
            }
        }
        result.sort((a, b) -> Double.compare(b.getWeight(), a.getWeight()));
        return result.toArray(new AnalyzedTerm[0]);
    }

    private static AnalyzedTerm toAnalyzedTerm(Term t, double weight, int termPos, String dictPath) {
        AnalyzedTerm term = new AnalyzedTerm(t.word, weight, termPos, t.offset, STOP_WORDS.contains(t.word), pos(t));
        for (String dictName : lookup(t.word, dictPath).keySet()) {
            term.addTag(dictName);
        }
        return term;
    }

    public static String traditionCHNToSimplifiedCHN(String s) {
        return HanLP.convertToSimplifiedChinese(s);
    }

    /** wordType bits: 4 full-width to half-width, 8 traditional to simplified */
    public static String normalize(String sentence, int wordType) {
        String s = sentence;
        if ((wordType & 4) != 0) {
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                sb.append(c == '\u3000' ? ' ' : c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c);
            }
            s = sb.toString();
        }
        if ((wordType & 8) != 0) {
            s = HanLP.convertToSimplifiedChinese(s);
        }
        return s;
    }

    /**
     * One result for the whole string: each Chinese character gives its pinyin, any other
     * character itself; firstLetters joins the first letter of each, firstLetterPos gives where
     * each starts in pinyin, comma-separated.
     */
    public static ArrayList<StrToPinyinRes> StrToPinYin(String s) {
        StringBuilder pinyin = new StringBuilder();
        StringBuilder first = new StringBuilder();
        StringBuilder pos = new StringBuilder();
        List<com.hankcs.hanlp.dictionary.py.Pinyin> pinyins = HanLP.convertToPinyinList(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String unit = isChinese(c) ? pinyins.get(i).getPinyinWithoutTone().replace('ü', 'v') : String.valueOf(c);
            pos.append(pos.length() == 0 ? "" : ",").append(pinyin.length());
            first.append(unit.charAt(0));
            pinyin.append(unit);
        }
        StrToPinyinRes res = new StrToPinyinRes();
        res.setPinyin(pinyin.toString());
        res.setFirstLetters(first.toString());
        res.setFirstLetterPos(pos.toString());
        ArrayList<StrToPinyinRes> list = new ArrayList<>();
        list.add(res);
        return list;
    }

    /** Every reading of each character (lower case, no tone); a non-Chinese character gives itself. */
    public static ArrayList<ArrayList<String>> convertToPinyinForCharacter(String str) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        ArrayList<ArrayList<String>> result = new ArrayList<>();
        for (char c : str.toCharArray()) {
            LinkedHashSet<String> readings = new LinkedHashSet<>();
            try {
                String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (all != null) {
                    for (String r : all) {
                        readings.add(r);
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (readings.isEmpty()) {
                readings.add(String.valueOf(c));
            }
            result.add(new ArrayList<>(readings));
        }
        return result;
    }

    /** Full pinyin and first letters of a Chinese word, as indexed by the pinyin text parsers. */
    private static List<String> termPinyins(String word) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            if (!isChinese(word.charAt(i))) {
                return out;
            }
        }
        StringBuilder full = new StringBuilder();
        StringBuilder first = new StringBuilder();
        for (com.hankcs.hanlp.dictionary.py.Pinyin p : HanLP.convertToPinyinList(word)) {
            String py = p.getPinyinWithoutTone().replace('ü', 'v');
            full.append(py);
            first.append(py.charAt(0));
        }
        out.add(full.toString());
        out.add(first.toString());
        return out;
    }

    private static boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }
}
