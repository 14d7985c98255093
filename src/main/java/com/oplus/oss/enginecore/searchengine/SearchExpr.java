/*
 * Wraps a validated infix list of search terms and operators and turns it into a JSON parameter
 * string. SearchExprBuilder is the only way to create one: it joins terms with an operator,
 * validates them through InfixExprBuilder, and hands its list to the private constructor.
 */
package com.oplus.oss.enginecore.searchengine;

import androidx.annotation.Keep;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;

import java.util.ArrayList;
import java.util.List;

@Keep
public class SearchExpr {
    /**
     * Shares the builder's list, since getValidatedItems returns that list without copying it.
     */
    ArrayList<? super ExprElement> mExpr;

    private SearchExpr(ArrayList<? super ExprElement> expr) {
        mExpr = expr;
    }

    public ArrayList<? super ExprElement> getExpr() {
        return mExpr;
    }

    public String toParams() {
        JsonObject params = new JsonObject();
        List<DefaultRecallStrategy.Params.Term> terms = new ArrayList<>();
        StringBuilder expr = new StringBuilder();
        int index = 0;
        for (Object e : mExpr) {
            if (e instanceof SearchTerm) {
                SearchTerm term = (SearchTerm) e;
                terms.add(term.getTerm());
                // Each term becomes a placeholder numbered by its position among the terms, and
                // its details go into the terms array at the same index. Example: a OR b gives
                // expr "$0|$1".
                expr.append("$").append(index++);
                continue;
            }

            // Operators, parentheses included, are written by their symbol; other element types
            // are skipped.
            if (e instanceof Operator) {
                expr.append(((Operator) e).getSymbol());
            }
        }
        params.addProperty("expr", expr.toString());
        JsonArray array = new JsonArray();
        for (DefaultRecallStrategy.Params.Term term : terms) {
            JsonObject object = new JsonObject();
            object.addProperty("word", term.getWord());
            object.addProperty("wordWeight", term.getWordWeight());
            object.addProperty("field", term.getField());
            object.addProperty("boost", term.getBoost());
            object.addProperty("isSynonym", term.getSynonym());
            object.addProperty("freq", term.getFreq());
            object.addProperty("isRewriteQuery", term.isRewriteQuery());
            object.addProperty("matchPattern", term.getMatchPattern());
            array.add(object);
        }
        params.add("terms", array);
        return params.toString();
    }

    public static class SearchExprBuilder extends InfixExprBuilder<Operator, Operand> {
        public SearchExprBuilder addTerm(DefaultRecallStrategy.Params.Term term, Operator operator) {
            Operand operand = new SearchTerm(term);
            // No operator goes before the first term, so the list always starts with an operand.
            if (!super.isEmpty()) {
                super.addOperator(operator);
            }
            super.addOperand(operand);
            return this;
        }

        public SearchExprBuilder addOrTerm(DefaultRecallStrategy.Params.Term term) {
            return addTerm(term, Operator.OR);
        }

        public SearchExpr build() {
            // Throws IllegalArgumentException when the items do not form a valid infix expression.
            return new SearchExpr(getValidatedItems());
        }
    }
}
