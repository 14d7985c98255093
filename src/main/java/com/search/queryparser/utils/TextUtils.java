/*
 * Text helpers for query parsing: strip punctuation and spaces, normalize to simplified form, join
 * stream lines, and test words against two stop-word lists. Each list is read lazily into a
 * concurrent set on its first lookup, guarded by a volatile flag. The first list comes from a
 * dictionary file under the app files directory. The second comes from a bundled asset.
 */
package com.search.queryparser.utils;

import com.search.queryparser.QueryParser;
import com.search.queryparser.base.IStream;
import com.search.queryparser.downland.BasicFileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class TextUtils {
    private static final String TAG = "TextUtils";

    private static final String NEW_STOP_WORD_FILE_NAME = "dmp/stopwords.txt";


    /**
     * One character class holding ASCII punctuation, newline, space and full-width punctuation;
     * each match is removed singly.
     */
    private final static String SYMBOLS_REG_EX = "[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
    private static final Set<String> STOP_WORD_SET = ConcurrentHashMap.newKeySet();
    private static final Set<String> NEW_STOP_WORD_SET = ConcurrentHashMap.newKeySet();
    /**
     * Set after the first load attempt; two threads arriving together may both load, and the
     * concurrent set makes the repeated adds harmless.
     */
    private static volatile boolean sStopWordInitialized = false;
    private static volatile boolean sNewStopWordInitialized = false;

    public static boolean isEmpty(@Nullable String text) {
        return text == null || text.length() == 0;
    }

    public static String removePunc(String text) {
        return text.replaceAll(SYMBOLS_REG_EX, "");
    }

    public static String removeSpace(String text) {
        // Java's \s does not match the ideographic space U+3000 by default, so that space is
        // removed in a second pass.
        return text.replaceAll("\\s*", "").replace("　", "");
    }

    public static String toSimplified(String text) {
        return QueryParser.normalize(text);
    }

    public static boolean checkIsStopWord(String text) {
        if (text == null || text.isEmpty()) {
            QpLog.w(TAG, "checkIsStopWord text is null or empty!");
            return false;
        }
        // An IOException is only logged and the flag is still set, so a failed read leaves the set
        // empty or partial and is never retried.
        if (!sStopWordInitialized) {
            //加载排除词文件
            String filePath = ContextUtils.getContext().getFilesDir().getAbsolutePath() + "/da/dadict/data/jieba_dict/stop_words.utf8";
            try (InputStream inputStream = BasicFileUtils.getInputStreamFromInternalStorage(filePath);
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    STOP_WORD_SET.add(line);
                }
                QpLog.d(TAG, "Loaded " + STOP_WORD_SET.size() + " stop words");
            } catch (IOException e) {
                QpLog.e(TAG, "read stop words file error:" + e.getMessage());
            }
            sStopWordInitialized = true;
        }
        return STOP_WORD_SET.contains(text);
    }

    /**
     * Lines are joined with no separator, so "ab" and "cd" give "abcd". A stream that yields no
     * text returns null. close() runs on every path, including exceptions thrown from open() or
     * readLine().
     */
    public static String StreamToString(IStream is) {
        // Read from stream
        if (is == null) {
            QpLog.e(TAG, "Stream is NULL!");
            return null;
        }
        try {
            is.open();
            StringBuilder sb = new StringBuilder();
            String tmp = is.readLine();
            while (null != tmp) {
                sb.append(tmp);
                tmp = is.readLine();
            }
            if (sb.length() == 0) {
                QpLog.e(TAG, "test read from stream is NULL!");
                return null;
            }
            return sb.toString();
        } finally {
            is.close();
        }
    }

    public static boolean checkIsNewStopWord(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // A missing or unreadable asset throws RuntimeException before the flag is set, so the
        // next call tries the load again.
        if (!sNewStopWordInitialized) {
            try (InputStream inputStream = ContextUtils.getContext().getAssets().open(NEW_STOP_WORD_FILE_NAME);
                 InputStreamReader inputStreamReader  = new InputStreamReader(inputStream);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line =  reader.readLine();
                while (line != null) {
                    NEW_STOP_WORD_SET.add(line);
                    line =  reader.readLine();
                }
                QpLog.d(TAG, "Loaded " + NEW_STOP_WORD_SET.size() + " new stop words");
            } catch (IOException e) {
                QpLog.e(TAG, "load dmp/stopwords fail:" + e.getMessage());
                throw new RuntimeException(e);
            }
            sNewStopWordInitialized = true;
        }
        return NEW_STOP_WORD_SET.contains(text);
    }
}
