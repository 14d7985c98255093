/*
 * Result of ExpressionAnalyzer.parseExpression, filled through a builder: the source text, the
 * postfix tokens, and the operand and operator counts. toString renders the tokens back as a
 * compact postfix string.
 */
package com.oplus.oss.enginecore.searchengine.expression;

import java.util.Deque;

public class ParsedExpression {
    public String expression;
    // tokens in postfix order
    public Deque<ExpressionElement> tokens;
    /**
     * Operands counted during parsing include both TermOperand and NearSymbol entries.
     */
    public int operandCount;
    public int operatorCount;

    /**
     * Copies each builder field through static accessors; unset builder fields give null or 0.
     */
    public ParsedExpression(ParsedExpressionBuilder builder) {
        this.expression = ParsedExpressionBuilder.getExpression(builder);
        this.tokens = ParsedExpressionBuilder.getTokens(builder);
        this.operandCount = ParsedExpressionBuilder.getOperandCount(builder);
        this.operatorCount = ParsedExpressionBuilder.getOperatorCount(builder);
    }

    public static ParsedExpressionBuilder newBuilder() {
        return new ParsedExpressionBuilder();
    }

    public String getExpression() {
        return this.expression;
    }

    /**
     * Returns the deque held in the field, so callers that poll from it change this expression's
     * tokens.
     */
    public Deque<ExpressionElement> getTokens() {
        return this.tokens;
    }

    /**
     * Only TermOperand and OperatorToken are printed; NearSymbol tokens are skipped, so
     * NEAR($0,$1,true,2)&$2 prints as $2&.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ExpressionElement q : tokens) {
            if (q instanceof TermOperand) {
                int termID = ((TermOperand) q).getTermId();
                sb.append(ExpressionAnalyzer.TERM_QUERY_PREFIX);
                sb.append(termID);
            } else if (q instanceof OperatorToken) {
                String symbol = ((OperatorToken) q).getSymbol();
                sb.append(symbol);
            }
        }
        return sb.toString();
    }

    /**
     * Mutable builder whose setters return itself for chaining; build can be called in any state,
     * including an empty one.
     */
    public static class ParsedExpressionBuilder {
        public String expression;
        public Deque<ExpressionElement> tokens;
        public int operandCount;
        public int operatorCount;

        public static int getOperandCount(ParsedExpressionBuilder builder) {
            return builder.operandCount;
        }

        public static int getOperatorCount(ParsedExpressionBuilder builder) {
            return builder.operatorCount;
        }

        public static String getExpression(ParsedExpressionBuilder builder) {
            return builder.expression;
        }

        /**
         * Returns a raw Deque, which the constructor assigns to the typed field without a type
         * check.
         */
        public static Deque getTokens(ParsedExpressionBuilder builder) {
            return builder.tokens;
        }

        public ParsedExpressionBuilder setExpression(String expression) {
            this.expression = expression;
            return this;
        }

        public ParsedExpressionBuilder setTokens(Deque<ExpressionElement> tokens) {
            this.tokens = tokens;
            return this;
        }

        public ParsedExpressionBuilder setOperandCount(int operandCount) {
            this.operandCount = operandCount;
            return this;
        }

        public ParsedExpressionBuilder setOperatorCount(int operatorCount) {
            this.operatorCount = operatorCount;
            return this;
        }

        public ParsedExpression build() {
            return new ParsedExpression(this);
        }

    }
}
