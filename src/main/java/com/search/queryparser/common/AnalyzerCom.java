/*
 * Finds dictionary terms in a query by regular-expression matching and turns each match into a
 * SimpleTerm tagged with the given dictionary type. Each method lowercases the input first, so
 * offsets and matched text refer to the lowercased string. getDicTerm and getDicTermByDict keep
 * only the first match of each distinct text across all patterns. getDicTermHasRepeat keeps every
 * match.
 */
package com.search.queryparser.common;

import com.search.dalib.SimpleTerm;
import com.search.queryparser.utils.QpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyzerCom {

  private static final String TAG = "AnalyzerCom";

  /**
   * Patterns are applied in list order, and each finds all its matches left to right. A text
   * already matched by an earlier pattern or position is skipped, so the first occurrence decides
   * the offsets.
   */
  public static List<SimpleTerm> getDicTerm(String inputText, List<Pattern> regexs, String dictype) {

    inputText = inputText.toLowerCase();

    List<SimpleTerm> simpleTermList = new ArrayList<>();
    List<String> hitTags = new ArrayList<>();

    for (Pattern pattern : regexs) {
      Matcher matcher = pattern.matcher(inputText);
      while (matcher.find()) {
        int startPosition = matcher.start();
        int endPosition = matcher.end();
        QpLog.i(TAG, "Position: " + startPosition + " - " + endPosition + " match regex:" + pattern.pattern());
        String hitTag = inputText.substring(startPosition, endPosition);
        if (!hitTags.contains(hitTag)) {
          // Every term gets the fixed weight 6.6; the start offset fills three constructor slots
          // and the end offset one.
          simpleTermList.add(new SimpleTerm(hitTag, 6.6, startPosition, startPosition, startPosition, endPosition, dictype));
          hitTags.add(hitTag);
        }
      }
    }

    return simpleTermList;
  }


  /**
   * Each entry is wrapped in word boundaries and compiled as a regex on every call, so regex
   * characters in an entry keep their meaning. For example, the entry "pdf" on "My PDF file"
   * matches the lowercased "pdf" at 3 to 6, but not inside "pdfs".
   */
  public static List<SimpleTerm> getDicTermByDict(String inputText, List<String> regexs, String dictype) {
    inputText = inputText.toLowerCase();

    List<SimpleTerm> simpleTermList = new ArrayList<>();
    List<String> hitTags = new ArrayList<>();

    for (String expr : regexs) {
      String pattern = "\\b" + expr + "\\b";
      Pattern p = Pattern.compile(pattern.toLowerCase(), Pattern.CASE_INSENSITIVE);

      Matcher matcher = p.matcher(inputText);
      while (matcher.find()) {
        int startPosition = matcher.start();
        int endPosition = matcher.end();
        QpLog.i(TAG, "Position: " + startPosition + " - " + endPosition + " match regex:" + pattern);
        String hitTag = inputText.substring(startPosition, endPosition);
        if (!hitTags.contains(hitTag)) {
          simpleTermList.add(new SimpleTerm(hitTag, 6.6, startPosition, startPosition, startPosition, endPosition, dictype));
          hitTags.add(hitTag);
        }
      }
    }
    return simpleTermList;
  }

  /**
   * Unlike getDicTerm, repeats are kept: a word found twice, or by two patterns, yields one term
   * per match.
   */
  public static List<SimpleTerm> getDicTermHasRepeat(String inputText, List<Pattern> regexs, String dictype) {

    inputText = inputText.toLowerCase();

    List<SimpleTerm> simpleTermList = new ArrayList<>();

    for (Pattern pattern : regexs) {
      Matcher matcher = pattern.matcher(inputText);
      while (matcher.find()) {
        int startPosition = matcher.start();
        int endPosition = matcher.end();
        QpLog.i(TAG, "Position: " + startPosition + " - " + endPosition + " match regex:" + pattern.pattern());
        String hitTag = inputText.substring(startPosition, endPosition);
        simpleTermList.add(new SimpleTerm(hitTag, 6.6, startPosition, startPosition, startPosition, endPosition, dictype));
      }
    }

    return simpleTermList;
  }
}
