/*
 * Operator or bracket entry for the parser's operator stack and postfix token list, with the
 * symbol constants the parser compares against.
 */
package com.oplus.oss.enginecore.searchengine.expression;

public final class OperatorToken implements ExpressionElement {

    public static final String AND = "&";
    public static final String OR = "|";
    public static final String NOT = "!";
    public static final String ADJUSTMENT = "?";
    /**
     * Written as two characters; the parser forms it by joining & and ? in a row.
     */
    public static final String BINARY_ADJUSTMENT = "&?";
    public String symbol;
    /**
     * Set to 1 for binary operators by the parser; brackets are built without it and keep 0.
     */
    public int priority;

    public OperatorToken(String symbol, int priority) {
        this.symbol = symbol;
        this.priority = priority;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public static OperatorTokenBuilder newBuilder() {
        return new OperatorTokenBuilder();
    }

    public static class OperatorTokenBuilder {
        public String symbol;
        public int priority;

        public OperatorTokenBuilder setSymbol(String symbol) {
            this.symbol = symbol;
            return this;
        }

        public OperatorTokenBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public OperatorToken build() {
            return new OperatorToken(symbol, priority);
        }

    }
}
