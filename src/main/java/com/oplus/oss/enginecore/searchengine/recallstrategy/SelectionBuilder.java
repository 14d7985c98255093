/*
 * Supplies a WHERE clause with its positional arguments. Default helpers build LIKE and
 * case-insensitive equality fragments, render the relation operator and escape LIKE wildcards with
 * '!'.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;

import java.util.Arrays;

public interface SelectionBuilder {

    String[] getSelectionArgs();

    /**
     * Returns the keyword unchanged when it is empty, the wildcard array is null or the escape
     * symbol is empty. Otherwise every occurrence of each wildcard gets the symbol in front, one
     * wildcard at a time in array order.
     */
    default String escapeTokens(String originKeyword, String[] wildCardArray, String escapeSymbol) {
        DmpLog.debugMaybeMasked("ILikeSelectionBuilder", "handling keyword , keyword = " + originKeyword + " , wildCardArray = " + Arrays.toString(wildCardArray) + " , escapeSymbol = " + escapeSymbol, false);
        if (TextUtils.isEmpty(originKeyword)) {
            DmpLog.error("ILikeSelectionBuilder", "keyword is empty");
            return originKeyword;
        }
        if (wildCardArray == null) {
            DmpLog.error("ILikeSelectionBuilder", "wildCardArray is empty");
            return originKeyword;
        }
        if (TextUtils.isEmpty(escapeSymbol)) {
            DmpLog.error("ILikeSelectionBuilder", "escapeSymbol is empty");
            return originKeyword;
        }
        String result = originKeyword;
        for (int counter = 0, wildCardArrayLength = wildCardArray.length; counter < wildCardArrayLength; counter++) {
            String wildCard = wildCardArray[counter];
            String replacement = escapeSymbol + wildCard;
            result = result.replace(wildCard, replacement);
        }
        DmpLog.debugMaybeMasked("ILikeSelectionBuilder", "handling keyword , before keyword = " + originKeyword + " , after keyword = " + result, false);
        return result;
    }

    /**
     * The escape character comes first so the marks inserted for % and _ are not escaped again:
     * a!% becomes a!!!%.
     */
    String[] likeWildcards = new String[] { "!", "%","_" };

    default String buildLike(String column, String escapeClause) {
        return column + " LIKE ?" + escapeClause;
    }

    default String buildEscapedLike(String column) {
        return buildLike(column, " ESCAPE '!'");
    }

    /**
     * A null relation yields an empty string; otherwise the enum name padded with spaces, such as
     * " OR ".
     */
    default String relationOperator(SubstringMatchRecallStrategy.ParamEntity.FieldRelation fieldRelation) {
        if (fieldRelation == null)
            return "";
        return " " + fieldRelation.name().toUpperCase() + " ";
    }

    default String escapeLikeKeyword(String keyword) {
        return escapeTokens(keyword, likeWildcards, "!");
    }

    default String buildUpperEquals(String column) {
        return "UPPER(" + column + ") = UPPER(?)";
    }

    String getSelection();
}
