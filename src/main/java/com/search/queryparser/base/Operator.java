/*
 * Defines the character tokens of a bracketed boolean expression, with & and | as binary operators
 * and $ as the operand marker, plus static checks that classify a single char and rank operator
 * priority.
 */
package com.search.queryparser.base;

public final class Operator {

    public final static char AND_OPERATOR = '&';
    public final static char LEFT_BRACKET = '(';
    public final static int NORMAL_OPERATOR_PRIORITY = 1;
    public final static char NOT_OPERATOR = '!';
    public final static char OR_OPERATOR = '|';
    public final static char RIGHT_BRACKET = ')';

    public final static char TERM_TOKEN = '$';
    public final static int UNDEFINED_OPERATOR_PRIORITY = -1;

    public static boolean isBracket(char c) {
        return LEFT_BRACKET == c || RIGHT_BRACKET == c;
    }

    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    public static boolean isOperand(char c) {
        return TERM_TOKEN == c;
    }

    /**
     * Only & and | count as operators here; '!' and brackets return false.
     */
    public static boolean isOperator(char c) {
        return AND_OPERATOR == c || OR_OPERATOR == c;
    }

    /**
     * & and | share priority 1, so neither binds tighter; every other char, '!' and brackets
     * included, gets -1.
     */
    public static int priority(char op) {
        switch (op) {
            case AND_OPERATOR:
            case OR_OPERATOR:
                return NORMAL_OPERATOR_PRIORITY;
            default:
                return UNDEFINED_OPERATOR_PRIORITY;
        }
    }

}
