/*
 * Supplies a fixed score formula for settings search plus the index field names it weights. The
 * formula is built as a ScoreFormula whose Param holds three fields, each optional for a match:
 * the normalized title with a minimum score, and the bread-crumb and common-content fields with
 * total-hit weights. It is built once into a shared constant and can also be rebuilt on request by
 * type name.
 */
package com.search.queryparser.utils;

import com.search.queryparser.base.ScoreFormula;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PresetRequestUtils {
    private PresetRequestUtils() {};

    /**
     * Built during class initialization; the field-name constants it reads are compile-time
     * constants, so they are already set even though they are declared below.
     */
    public static final ScoreFormula SETTINGS_FORMULA = getSettingScoreFormula();

    public static final String FIRST_TITLE_SEARCH_FIELD = "data_title_normalized_search";
    public static final String SECOND_TITLE_SEARCH_FIELD = "breadCrumbs_search";
    public static final String KEYWORD_SEARCH_FIELD = "data_keywords_search";
    public static final String CONTENT_DESCRIPTION_SEARCH_FIELD = "data_common_search";

    /**
     * Throws NullPointerException for a null type; "settings" yields a freshly built formula,
     * separate from SETTINGS_FORMULA, and any other type yields null.
     */
    public static ScoreFormula getScoreFormula(String type) {
        if (Objects.requireNonNull(type).equals("settings")) {
            return getSettingScoreFormula();
        }
        return null;
    }

    private static ScoreFormula getSettingScoreFormula() {
        ScoreFormula scoreFormula = new ScoreFormula();
        scoreFormula.setFactor(1.0);
        scoreFormula.setDimensionScorer("CTRCQRDimensionScorer");

        // Field
        ScoreFormula.Field field1 = new ScoreFormula.Field();
        field1.setName(FIRST_TITLE_SEARCH_FIELD);
        field1.setCanOmit(true);
        // Only the primary title field carries its own minimum score; the other two fields instead
        // add a total-hit weight of 0.3 and 0.2.
        field1.setMinScore(0.5);

        ScoreFormula.Field field2 = new ScoreFormula.Field();
        field2.setName(SECOND_TITLE_SEARCH_FIELD);
        field2.setCanOmit(true);
        field2.setTotalHitIncreaseWeight(0.3);

        ScoreFormula.Field field3 = new ScoreFormula.Field();
        field3.setName(CONTENT_DESCRIPTION_SEARCH_FIELD);
        field3.setCanOmit(true);
        field3.setTotalHitIncreaseWeight(0.2);

        List<ScoreFormula.Field> fieldList = new ArrayList<>();
        fieldList.add(field1);
        fieldList.add(field2);
        fieldList.add(field3);


        // Params
        ScoreFormula.Param param = new ScoreFormula.Param();
        param.setFields(fieldList);
        // The parameter-level minimum of 0.45 applies to the whole field list, apart from the 0.5
        // minimum on the first title field.
        param.setMinScore(0.45);
        scoreFormula.setParam(param);
        return scoreFormula;
    }
}
