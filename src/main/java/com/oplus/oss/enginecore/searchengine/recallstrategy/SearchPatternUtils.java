/*
 * Turns a free-text query into SQL LIKE patterns and matching WHERE fragments for a set of
 * searchable fields. tokenize splits the query into terms at '-' and at stop words, and caches the
 * result per input in a shared LRU of ten entries; every builder calls it, so patterns and clauses
 * built from the same query and field array line up. Pattern builders emit one value per field per
 * term in field-major order, and clause builders emit one or two '?' placeholders per field per
 * term in that same order, each against the field name with 'Com' appended.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.util.LruCache;

import com.search.queryparser.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchPatternUtils {
    public static final String[] SEPARATORS = {};
    public static final String[] STOP_WORDS = {"how", "to", "what"};
    /**
     * Shared by all callers; keys are raw query strings and values are the term lists handed back
     * as-is.
     */
    public static final LruCache<String, List<String>> PATTERN_CACHE = new LruCache<>(10);

    /**
     * Slot z uses term (z/2) mod term count, alternating 'term%' and '% term%' (term after a
     * space); e.g. terms [a, b] with fieldsNum 2 give a%, % a%, b%, % b%. A single term falls back
     * to buildSubstringPatterns.
     */
    public static String[] buildTermPatterns(String query, int fieldsNum) {
        List<String> terms = tokenize(query);
        int termsSize = terms.size();
        if (termsSize == 1) {
            return buildSubstringPatterns(terms.get(0), fieldsNum);
        }
        String[] result = new String[fieldsNum * termsSize];
        int z = 0;
        for (int i = 0; i < fieldsNum; i++) {
            for (int j = 0; j < termsSize; j++) {
                int index = (z / 2) % termsSize;
                System.out.println("z = " + z + "; index = " + index);
                if (z % 2 == 0) {
                    result[z] = terms.get(index) + "%";
                } else {
                    result[z] = "% " + terms.get(index) + "%";
                }
                z++;
            }
        }
        return result;
    }

    /**
     * Writes values in pairs, prefix 'q%' then contains '%q%', matching the two placeholders per
     * field that buildDoubleLikeCondition emits when fieldsNum is twice the field count.
     */
    public static String[] buildSubstringPatterns(String query, int fieldsNum) {
        String[] result = new String[fieldsNum];
        String a = query + "%";
        String b = "%" + query + "%";
        for (int i = 0; i < fieldsNum - 1; i += 2) {
            result[i] = a;
            result[i + 1] = b;
        }
        return result;
    }

    /**
     * Returns fieldLabel.length values for one term, else fieldLabel.length times term count in
     * field-major order, matching buildWhereClause for the same query and fields.
     */
    public static String[] buildFieldPatterns(String query, boolean isSensitive, boolean isPinYin,
                                              String[] fieldLabel) {
        List<String> queryList = tokenize(query);
        int size = queryList.size();
        if (size == 1) {
            return repeatValue(buildPattern(queryList.get(0), isSensitive, isPinYin, true), fieldLabel.length);
        }
        String[] patterns = new String[fieldLabel.length * size];
        int index = 0;
        for (int i = 0; i < fieldLabel.length; i++) {
            for (int j = 0; j < size; j++) {
                // Only the first term of each field can become a prefix pattern; later terms match
                // anywhere (see buildPattern).
                String pattern = buildPattern(queryList.get(j), isSensitive, isPinYin, j == 0);
                patterns[index++] = pattern;
            }
        }
        return patterns;
    }

    /**
     * Same layout as buildFieldPatterns, but every value is '% term%', so a term matches only
     * where it follows a space.
     */
    public static String[] buildSpacedFieldPatterns(String query, String[] fieldLabel) {
        List<String> queryList = tokenize(query);
        int size = queryList.size();
        if (size == 1) {
            return repeatValue(buildSpacePattern(queryList.get(0)), fieldLabel.length);
        }
        String[] patterns = new String[fieldLabel.length * size];
        int index = 0;
        for (int i = 0; i < fieldLabel.length; i++) {
            for (int j = 0; j < size; j++) {
                String pattern = buildSpacePattern(queryList.get(j));
                patterns[index++] = pattern;
            }
        }
        return patterns;
    }

    public static String[] repeatValue(String value, int len) {
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = value;
        }
        return result;
    }

    /**
     * Example: fields {title, body} and two terms give roughly ( ( titleCom like ? AND titleCom
     * like ? ) OR ( bodyCom like ? AND bodyCom like ? ) ): all terms must match within one field,
     * and any field may match. An empty field array gives an empty string.
     */
    public static String buildWhereClause(String input, String[] sensField) {
        int size = tokenize(input).size();
        if (size == 1) {
            return buildSingleTermWhere(sensField);
        }
        int length = sensField.length;
        if (length == 0) {
            return "";
        }
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" ( ");
        for (int i = 0; i < length; i++) {
            whereBuilder.append("( ");
            for (int j = 0; j < size; j++) {
                whereBuilder.append(sensField[i] + "Com");
                whereBuilder.append(" like ? ");
                if (j < size - 1) {
                    whereBuilder.append(" AND ");
                }
            }
            whereBuilder.append(")");
            if (i < length - 1) {
                whereBuilder.append(" OR ");
            }
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    /**
     * One placeholder per field joined by OR, e.g. {title} gives ' (titleCom like ? )'.
     */
    public static String buildSingleTermWhere(String[] sensField) {
        int length = sensField.length;
        if (length == 0) {
            return "";
        }
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" (");
        for (int i = 0; i < length; i++) {
            whereBuilder.append(sensField[i] + "Com");
            whereBuilder.append(" like ? ");
            if (i < length - 1) {
                whereBuilder.append(" OR ");
            }
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    /**
     * Like buildWhereClause, but each term is tested twice per field with OR, so it needs 2 ×
     * fields × terms arguments; one term delegates to buildDoubleLikeCondition.
     */
    public static String buildDoubleLikeWhereClause(String input, String[] sensField) {
        int size = tokenize(input).size();
        if (size <= 1) {
            return buildDoubleLikeCondition(sensField);
        }
        int length = sensField.length;
        if (length == 0) {
            return "";
        }
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" ( ");
        for (int i = 0; i < length; i++) {
            whereBuilder.append("( ");
            for (int j = 0; j < size; j++) {
                whereBuilder.append("( ");
                whereBuilder.append(sensField[i] + "Com");
                whereBuilder.append(" like ? OR ");
                whereBuilder.append(sensField[i] + "Com");
                whereBuilder.append(" like ?");
                whereBuilder.append(" )");
                if (j < size - 1) {
                    whereBuilder.append(" AND ");
                }
            }
            whereBuilder.append(" )");
            if (i < length - 1) {
                whereBuilder.append(" OR ");
            }
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    /**
     * Two OR-joined placeholders per field and all fields OR-joined, taking 2 × field count
     * arguments.
     */
    public static String buildDoubleLikeCondition(String[] sensField) {
        int length = sensField.length;
        if (length == 0) {
            return "";
        }
        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(" (");
        for (int i = 0; i < length; i++) {
            whereBuilder.append(sensField[i] + "Com");
            whereBuilder.append(" like ? OR ");
            whereBuilder.append(sensField[i] + "Com");
            whereBuilder.append(" like ?");
            if (i < length - 1) {
                whereBuilder.append(" OR ");
            }
        }
        whereBuilder.append(")");
        return whereBuilder.toString();
    }

    // Splits the query at separators and stop words; results are cached per original query.
    public static List<String> tokenize(String input) {
        // A cache hit returns the list instance built earlier, so callers must not modify the
        // returned list.
        List<String> queryList = PATTERN_CACHE.get(input);
        if (queryList == null) {
            String text = input;
            // Each separator is used as a regex and mapped to '-', the only character the text is
            // later split on.
            for (String sep : SEPARATORS) {
                text = text.replaceAll(sep, "-");
            }
            // A stop word with a space on both sides becomes ' - ', ignoring case; words
            // containing it, such as 'tomato', stay intact because the spaces are required.
            for (String I : STOP_WORDS) {
                I = " " + I + " ";
                text = text.replaceAll("(?i)" + I, " - ");
            }
            // Leading stop words become '- ' and trailing ones are cut off; e.g. 'How to cook
            // rice' becomes '- - cook rice' and yields the single term 'cook rice', since spaces
            // alone never split.
            for (String I : STOP_WORDS) {
                String prefix = I + " ";
                if (text.toLowerCase().startsWith(prefix)) {
                    text = text.replaceFirst("(?i)" + prefix, "- ");
                }
                String suffix = " " + I;
                String filterInput = text.toLowerCase();
                if (filterInput.endsWith(suffix)) {
                    int pos = filterInput.lastIndexOf(suffix);
                    if (pos >= 0) {
                        text = text.substring(0, pos);
                    }
                }
            }
            String[] queries = text.split("-");
            if (queries == null) {
                queries = new String[]{input};
            }
            boolean hasContent = false;
            queryList = new ArrayList<>(queries.length);
            for (String query : queries) {
                if (query != null) {
                    String q = query.trim();
                    if (!TextUtils.isEmpty(q)) {
                        queryList.add(q);
                        if (!hasContent && !isSeparatorOrStopWord(q)) {
                            hasContent = true;
                        }
                    }
                }
            }
            // If every piece was empty or a stop word, the raw input is kept as the only term, so
            // the list is never empty.
            if (!hasContent) {
                queryList.clear();
                queryList.add(input);
            }
            PATTERN_CACHE.put(input, queryList);
        }
        return queryList;
    }

    /**
     * Exact match, ignoring case, against the separator and stop-word lists.
     */
    public static boolean isSeparatorOrStopWord(String str) {
        for (String sep : SEPARATORS) {
            if (sep.equalsIgnoreCase(str)) {
                return true;
            }
        }
        for (String stop : STOP_WORDS) {
            if (stop.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without sensitive or pinyin matching, plus picks prefix 'word%' over contains '%word%'; if
     * either flag is set the result is contains.
     */
    public static String buildPattern(String word, boolean isSens, boolean isPinyin, boolean plus) {
        if (!isSens && !isPinyin) {
            return plus ? word + "%" : "%" + word + "%";
        } else {
            String FULL_STR = "%";
            return FULL_STR + word + FULL_STR;
        }
    }

    public static String buildSpacePattern(String word) {
        String FULL_STR = "%";
        return FULL_STR + " " + word + FULL_STR;
    }
}
