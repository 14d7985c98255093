/*
 * Locates matches in text and turns text into lists of pinyin candidates.
 * convertToPinyinForCharacter splits a string at non-Chinese ranges. It sends the Chinese
 * stretches through convertToPinyinSegments, which passes them to the query parser in batches, and
 * it adds one empty list for each non-Chinese character. matchPinyinSegments then walks such a
 * list recursively, trying each candidate as a prefix of the query.
 */
package com.oplus.oss.common.utils;

import android.graphics.Point;

import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.SearchSettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class PinyinHelper {
  private static final String TAG = "DMPPinyinHelper";
  // strings are converted in batches of at most this many characters
  private static final int PINYIN_CONVERT_BATCH = 1000;

  /**
   * Returns the half-open range [start, end) of the first occurrence; for example, "abcd" with
   * "bc" gives (1, 3), and no occurrence gives null.
   */
  public static Point findMatchRange(String str, String matched) {
    int star = str.indexOf(matched);
    if (star == -1) {
      return null;
    } else {
      return new Point(star, star + matched.length());
    }
  }

  public static Point findPinyinRange(String str, String matchRange, String matched) {
    ArrayList<Integer> startPos = new ArrayList<Integer>();
    String string = str;
    int originStr = 0;
    // Collects every start, overlapping ones included, by searching again one character past each
    // hit; originStr maps the positions back to str. For example, "aaa" with "aa" gives [0, 1].
    int index = string.indexOf(matched);
    while (index != -1) {
      startPos.add(originStr + index);
      originStr = originStr + index + 1;
      string = string.substring(index + 1);
      index = string.indexOf(matched);
    }

    int start;
    for (int i = 0; i < startPos.size(); i++) {
      boolean matchBegin = false;
      int startTemp = -1;
      start = -1;
      // matchRange is a ';'-separated list of integers, and a non-numeric entry throws
      // NumberFormatException. The Point returned holds indexes into this list, not positions in
      // str.
      String[] ranges = matchRange.split(";");
      for (int j = 0; j < ranges.length; j++) {
        int pos = Integer.parseInt(ranges[j]);
        if (!matchBegin) {
          if (pos == startPos.get(i)) {
            start = j;
            startTemp = pos;
            matchBegin = true;
          }
        }
        if (matchBegin) {
          // After the start entry, scanning stops at the first entry past the match end. An entry
          // equal to the match end gives the end index, and a match that reaches the end of str
          // ends at the last entry. Example: str of length 5, matched of length 2 at 0, matchRange
          // "0;2;3;5" gives Point(0, 1).
          if (startTemp + matched.length() < pos) {
            break;
          }
          if (startTemp + matched.length() == pos) {
            return new Point(start, j);
          }
          if (startTemp + matched.length() == str.length()) {
            return new Point(start, ranges.length - 1);
          }
        }
      }
    }
    return null;
  }

  /**
   * Converts a string into an ArrayList<ArrayList<String>> representing
   * pinyin possibilities.
   *
   * @param str The string to convert.
   *
   * @return An ArrayList<ArrayList<String>> containing pinyin
   *         possibilities.
   */
  public static ArrayList<ArrayList<String>> convertToPinyinSegments(String str) {
    ArrayList<ArrayList<String>> retPinyin
            = new ArrayList<ArrayList<String>>();
    //push pinyin data to list.
    if (str == null || str.isEmpty()) {
      return retPinyin;
    }
    int length = str.length();
    int batch = 0;
    int startPos = 0;
    int endPos = 0;
    // Strings longer than the batch size are cut into pieces: a length of 2500 gives calls of
    // 1000, 1000 and 500 characters, and the results are appended in that order.
    while (startPos < length) {
      batch = length - startPos > PINYIN_CONVERT_BATCH ? PINYIN_CONVERT_BATCH
              : length - startPos;
      endPos = startPos + batch;
      String subStr = str.substring(startPos, endPos);
      /*need call QueryParserProxy.convertToPinyin(String) to return a
      ArrayList<ArrayList<String>>*/
      ArrayList<ArrayList<String>> pinyin = QueryParserProxy.getInstance()
              .convertToPinyin(subStr);
      retPinyin.addAll(pinyin);
      startPos = endPos;
    }

    return retPinyin;
  }

  /**
   * Converts str to pinyin candidates per character; characters in non-Chinese ranges
   * get an empty list.
   */
  public ArrayList<ArrayList<String>> convertToPinyinForCharacter(String str) {
    ArrayList<ArrayList<String>> retPinyin = new ArrayList<ArrayList<String>>();
    //push pinyin data to list.
    if (str == null || str.isEmpty()) {
      DmpLog.debug(TAG, "convertToPinYinForCharacter , s is empty");
      return retPinyin;
    }
    // Each Point is used as a half-open range [x, y) of str, and the list is taken in order while
    // cur advances.
    List<Point> chnRange = SearchSettingsUtil.findNonChineseRanges(str);
    if (chnRange == null || chnRange.isEmpty()) {
      DmpLog.debug(TAG, "convertToPinYinForCharacter , s is full chinese");
      return convertToPinyinSegments(str);
    }
    int cur = 0;
    for (Point point : chnRange) {
      //add full pinyin range
      if (point.x != cur) {
        retPinyin.addAll(convertToPinyinSegments(str.substring(cur, point.x)));
      }
      cur = point.y;
      //add others empty pinyin range
      for (int i = point.x; i < cur; i++) {
        retPinyin.add(new ArrayList<String>());
      }
    }
    // Converts whatever follows the last non-Chinese range.
    if (cur < str.length()) {
      retPinyin.addAll(convertToPinyinSegments(str.substring(cur)));
    }

    return retPinyin;
  }

  /**
   * Returns the index of the segment at which str is fully consumed, or -1, trying the next
   * candidate when a deeper match fails. Example: [["zhong","zh"],["guo","g"]] with "zhongguo"
   * gives 1.
   */
  public int matchPinyinSegments(final ArrayList<ArrayList<String>> prefixes,
                                 int index, final String str) {
    int retIndex = -1;

    if (index >= prefixes.size()) {
      return retIndex;
    }

    for (String prefix : prefixes.get(index)) {
      if (!str.startsWith(prefix)) {
        continue;
      }
      if (str.equals(prefix)) {
        return index;
      }

      retIndex = matchPinyinSegments(prefixes, index + 1,
              str.substring(prefix.length()));
      if (retIndex != -1) {
        break;
      }
    }

    return retIndex;
  }

}
