package com.search.dict;

import android.text.TextUtils;
import android.util.Pair;

import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.utils.QpLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * init from the dict of settings, build into a black list set
 * and lists of patterns with the group position to return
 */
public class SettingsQueryDict implements IQueryDict {
    private static final String TAG = SettingsQueryDict.class.getSimpleName();

    /**
     * path contain black list
     */
    public static final String BLOCK_LIST_FILE_PATH = "/data/common/settings_black_list.utf8";

    /**
     * path contain pattern list
     */
    public static final String PATTERN_FILE_PATH = "/data/common/settings_pattern.utf8";

    /**
     * path contain pattern list
     */
    public static final String LAST_PATTERN_FILE_PATH = "/data/common/settings_pattern_last.utf8";

    private HashSet<String> mBlackListSet;
    /**
     * These lists are created at declaration so they exist before the constructor calls
     * readPattern.
     */
    private List<Pair<Pattern, Integer>> mPatternList = new ArrayList<>();
    private List<Pair<Pattern, Integer>> mLastPatternList = new ArrayList<>();

    /**
     * determines whether query is in Black List
     * @param query string of query
     * @return true while in, false while not
     */
    @Override
    public boolean isInBlackList(String query) {
        QpLog.d(TAG, "entry isInBlackList");
        if (null == query) {
            QpLog.d(TAG, "query is null");
            return false;
        }
        if (mBlackListSet != null) {
            // Only the query is trimmed, and entries must match it exactly, including case.
            return mBlackListSet.contains(query.trim());
        } else {
            QpLog.d(TAG, "query do not contains in black list");
            return false;
        }
    }

    /**
     * pattern matcher of query
     * match the first pattern in group, and return the different group string
     * with different pattern in the dict
     * the matcher will not do recursion one by one
     * @param query query of which want to do pattern match
     * @return the match string or the origin string if not match
     */
    @Override
    public String patternMatcher(String query) {
        return patternMatcher(query, false);
    }

    /**
     * pattern matcher of query
     * match the first pattern in group, and return the different group string
     * with different pattern in the dict
     * the matcher will not do recursion one by one
     * @param query query of which want to do pattern match
     * @return the match string or the origin string if not match
     */
    @Override
    public String patternMatcher(String query, boolean isLast) {
        if (null == query ) {
            return null;
        }
        // Patterns are tried in file order and the first full match wins.
        List<Pair<Pattern, Integer>> patternList = isLast? mLastPatternList : mPatternList;
        for (Pair<Pattern, Integer> p : patternList) {
            final Matcher matcher = p.first.matcher(query);
            // matches() needs the whole query to match, not a substring. For example, pattern
            // "open (.*) settings" with group 1 turns "Open WiFi settings" into "WiFi".
            if (matcher.matches()) {
                // Group 0 returns the whole query. A group that did not take part yields null, and
                // an index above the pattern's group count throws.
                return matcher.group(p.second);
            }
        }
        return query;
    }

    /**
     * constructor, read and parse data in dict path by this dict root path
     * @param dictRootPath dict root path
     * @throws InitFatalException while a dict file cannot be read or parsed
     */
    public SettingsQueryDict(String dictRootPath) throws InitFatalException {
        // Any unreadable file aborts construction with an unchecked InitFatalException, so no
        // partly loaded dict is handed out.
        QpLog.d(TAG, "dictRootDir : " + dictRootPath);
        // read black list
        readBlackList(dictRootPath);
        // read patterns
        readPattern(dictRootPath, false);
        readPattern(dictRootPath, true);
    }

    private void readBlackList(String rootPath) {
        String filePath = rootPath + BLOCK_LIST_FILE_PATH;
        AbstractReadDict<HashSet<String>> readHashSetDict = new ReadHashSetDict(filePath);
        boolean initBlackList = readHashSetDict.initDict();
        if (!initBlackList) {
            throw new InitFatalException("init settings black list dict failure", 34);
        }
        mBlackListSet = readHashSetDict.getDict();
    }

    private void readPattern(String rootPath, boolean isLast) {
        String filePath = rootPath + (isLast? LAST_PATTERN_FILE_PATH : PATTERN_FILE_PATH);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(Paths.get(filePath)), StandardCharsets.UTF_8))) {
            String line;
            // The file holds pairs of lines: a regex, then the group index to return.
            while (true) {
                // parse pattern
                line = reader.readLine();
                // End of file or a blank line ends the list, and later lines are not read.
                if (TextUtils.isEmpty(line)) {
                    QpLog.d(TAG, "read pattern file last line");
                    break;
                }
                // parse groupPos
                final String groupPosStr = reader.readLine();
                if (TextUtils.isEmpty(groupPosStr)) {
                    QpLog.d(TAG, "this pattern loose groupPosStr");
                    // A regex with no index line after it is dropped.
                    break;
                }
                final Pattern pattern = Pattern.compile(line, Pattern.CASE_INSENSITIVE);
                final Integer groupPos = Integer.parseInt(groupPosStr);
                // A negative index skips just this pair, and reading goes on.
                if (groupPos < 0) {
                    QpLog.d(TAG, "this pattern groupPosStr must be more than 0");
                    continue;
                }
                if (isLast) {
                    mLastPatternList.add(new Pair<>(pattern, groupPos));
                } else {
                    mPatternList.add(new Pair<>(pattern, groupPos));
                }
            }
        } catch (Exception ioExceptionErr) {
            final String errorMsg = "skip pattern dict path: "
                    + filePath + " due to IOException:"
                    + ioExceptionErr.getMessage();
            QpLog.e(TAG, errorMsg);
            throw new InitFatalException(errorMsg, 35);
        }
    }
}
