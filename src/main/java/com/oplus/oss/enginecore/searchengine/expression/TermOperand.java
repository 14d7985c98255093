/*
 * Operand that refers to a query term by numeric ID, the number after $ in an expression.
 */
package com.oplus.oss.enginecore.searchengine.expression;

public final class TermOperand implements ExpressionElement {

    public int termId;

    /**
     * The marker argument is ignored; build passes null for it.
     */
    public TermOperand(TermOperandBuilder builder, ConstructorMarker marker) {
        this(builder);
    }

    public TermOperand(TermOperandBuilder builder) {
        this.termId = TermOperandBuilder.getTermId(builder);
    }

    public int getTermId() {
        return this.termId;
    }

    public static TermOperandBuilder newBuilder() {
        return new TermOperandBuilder();
    }

    public static class TermOperandBuilder {
        /**
         * Stays 0 when setTermId is never called.
         */
        public int termId;

        public static int getTermId(TermOperandBuilder t) {
            return t.termId;
        }

        public TermOperandBuilder setTermId(int termId) {
            this.termId = termId;
            return this;
        }

        public TermOperand build() {
            return new TermOperand(this, null);
        }

    }
}
