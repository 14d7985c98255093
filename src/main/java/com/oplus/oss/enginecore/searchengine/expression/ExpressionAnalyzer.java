/*
 * Parses a query expression such as $0&($1|$2) or NEAR($0,$1,true,2)&$2 into postfix order with a
 * shunting-yard pass. Term references and NEAR groups become operands, runs of operator characters
 * become one operator that must be binary, and brackets steer the operator stack. Operand and
 * operator counts are checked while scanning and again over the finished token list by
 * isValidPostfix. Any failure is logged and yields null, while bad NEAR parameters throw from
 * NearSymbol.
 */
package com.oplus.oss.enginecore.searchengine.expression;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ParseUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class ExpressionAnalyzer {

    private static final String TAG = "ExpressionAnalyzer";
    public static final String TERM_QUERY_PREFIX = "$";
    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";

    /**
     * Simulates evaluation depth over the postfix tokens: each operand adds one, and each operator
     * needs at least two and leaves one. For $0$1&$2| the depth runs 1,2,1,2,1, and the check
     * operandCount == operatorCount + 1 ensures exactly one result remains.
     */
    public static boolean isValidPostfix(int operandCount, int operatorCount, Deque<ExpressionElement> tokens) {
        if (operandCount == 0 || operandCount != operatorCount + 1 || tokens.isEmpty()) {
            return false;
        }
        int operandNum = 0;
        for (ExpressionElement element : tokens) {
            if (element instanceof TermOperand || element instanceof NearSymbol) {
                operandNum++;
            }
            if (element instanceof OperatorToken) {
                if (operandNum < 2) { // operator must follow two operand
                    return false;
                }
                operandNum--;
            }
        }
        return true;
    }

    public static boolean isBracket(String c) {
        return LEFT_BRACKET.equals(c) || RIGHT_BRACKET.equals(c);
    }

    /**
     * Every supported binary operator shares priority 1, so operators of equal rank pop left to
     * right; -1 marks symbols that may not enter as operators.
     */
    public static int priority(String token) {
        switch (token) {
            case OperatorToken.AND:
            case OperatorToken.OR:
            case "&!":
            case OperatorToken.BINARY_ADJUSTMENT:
                return 1;
            case OperatorToken.NOT:
            case LEFT_BRACKET:
            case RIGHT_BRACKET:
            default:
                return -1;
        }
    }

    public static boolean isTermPrefix(String c) {
        return TERM_QUERY_PREFIX.equals(c);
    }

    /**
     * Tests a single character; the parser joins consecutive such characters, so & followed by ?
     * forms the binary token &?.
     */
    public static boolean isOperatorChar(String c) {
        return OperatorToken.AND.equals(c) || OperatorToken.OR.equals(c) || OperatorToken.NOT.equals(c) ||
            OperatorToken.ADJUSTMENT.equals(c);
    }

    public static boolean isBinaryOperator(String c) {
        return OperatorToken.AND.equals(c) || OperatorToken.OR.equals(c)
            || OperatorToken.BINARY_ADJUSTMENT.equals(c);
    }

    public static boolean isNearOperator(String c) {
        return "N".equals(c);
    }

    public static boolean isDigitChar(char c) {
        return Character.isDigit(c);
    }

    /**
     * Converts an infix expression into postfix tokens, e.g. $0&$1|$2 -> $0$1&$2|
     */
    public static ParsedExpression parse(String expression, List<QueryTermInfo> termInfos) {
        return parseExpression(expression, termInfos);
    }

    public static ParsedExpression parseExpression(String expression, List<QueryTermInfo> termInfos) {
        if (expression == null || TextUtils.isEmpty(expression)) {
            return null;
        }
        Deque<OperatorToken> operatorStack = new ArrayDeque<>();
        Deque<ExpressionElement> tokens = new ArrayDeque<>();
        int operandNum = 0;
        int operatorNum = 0;
        for (int i = 0; i < expression.length(); i++) {
            // Checked before each character: operands may lead operators by at most one, and
            // operators may never lead. In &$0 the difference is -1 when $ is reached, so parsing
            // stops.
            if (operandNum - operatorNum != 0 && operandNum - operatorNum != 1) {
                DmpLog.error(TAG, String.format("expression[%s] " +
                    "operandNum[%d] operatorNum[%d] not legal.", expression, operandNum, operatorNum));
                return null;
            }
            String symbol = String.valueOf(expression.charAt(i));
            if (isTermPrefix(symbol)) {
                StringBuilder s = new StringBuilder();
                // Consumes the digits after $, leaving i on the last digit.
                while (isDigitChar(ParseUtils.charAtOrNull(expression, i + 1))) {
                    s.append(expression.charAt(i + 1));
                    i++;
                }

                // If i still points at the $, no digit followed, as in $&, so there is no term ID
                // to read.
                if (isTermPrefix(String.valueOf(ParseUtils.charAtOrNull(expression, i)))) {
                    DmpLog.error(TAG, String.format("generate termID fail, " +
                        "illegal expression[%s].", expression));
                    return null;
                }
                // A digit run too long for int makes parseInt throw NumberFormatException, which
                // is not caught here.
                int termID = Integer.parseInt(s.toString());
                tokens.addLast(TermOperand.newBuilder().setTermId(termID).build());
                operandNum++;
            } else if (isNearOperator(symbol)) {
                // A NEAR group is read as a whole: the text from N up to the first ( must be
                // exactly NEAR, and the parameters end at the first ) after it, so
                // NEAR($0,$1,true,2) yields $0,$1,true,2.
                int leftBracketsIndex = expression.indexOf(LEFT_BRACKET, i);
                if (leftBracketsIndex == -1) {
                    DmpLog.error(TAG, "near operand do not have left bracket");
                    return null;
                }
                if (!NearSymbol.NEAR_OPERAND_STRING.equals(expression.substring(i, leftBracketsIndex))) {
                    DmpLog.error(TAG, "symbol is N," +
                        "but can not find NEAR;expression from i = " + expression.substring(i));
                    return null;
                }
                int rightBracketsIndex = expression.indexOf(RIGHT_BRACKET, leftBracketsIndex);
                if (rightBracketsIndex == -1) {
                    DmpLog.error(TAG, "near operand do not have right bracket");
                    return null;
                }
                // Jumping to the closing bracket lets the loop increment move past the whole
                // group.
                i = rightBracketsIndex;
                String params = expression.substring(leftBracketsIndex + 1, rightBracketsIndex);
                // Parameter errors throw IllegalRequestArgumentException from getFromParam rather
                // than returning null.
                NearSymbol nearSymbol = NearSymbol.getFromParam(params, termInfos);
                tokens.addLast(nearSymbol);
                operandNum++;
            } else if (isOperatorChar(symbol)) {
                StringBuilder s = new StringBuilder();
                s.append(symbol);
                while (isOperatorChar(String.valueOf(ParseUtils.charAtOrNull(expression, i + 1)))) {
                    s.append(expression.charAt(i + 1));
                    i++;
                }

                String op = s.toString();
                // Only &, | and &? pass; a lone ! or ?, or a mixed run such as &|, is rejected.
                if (!isBinaryOperator(op)) {
                    DmpLog.error(TAG, String.format("operator[%s] not support for now.", op));
                    return null;
                }

                int priority = priority(op);
                if (-1 == priority) {
                    DmpLog.error(TAG, String.format("symbol[%s] priority not define.", op));
                    return null;
                }

                // Pops earlier binary operators of equal or higher priority to the output,
                // stopping at a bracket; for $0&$1|$2 the & is emitted when | arrives, giving
                // $0$1&$2|.
                while (!operatorStack.isEmpty() &&
                    isBinaryOperator(operatorStack.peek().getSymbol())
                    && priority <= priority(operatorStack.peek().getSymbol())) {
                    tokens.addLast(operatorStack.pop());
                }
                if (!operatorStack.isEmpty()
                    && !operatorStack.peek().getSymbol().equals(LEFT_BRACKET)
                    && !isBinaryOperator(operatorStack.peek().getSymbol())) {
                    DmpLog.error(TAG, String.format("operator symbol process fail," +
                        " illegal expression[%s].", expression));
                    return null;
                }
                OperatorToken token = OperatorToken.newBuilder().setSymbol(op).setPriority(priority).build();
                operatorNum++;
                operatorStack.push(token);
            } else if (isBracket(symbol)) {
                // A ( waits on the operator stack with default priority 0; a ) flushes operators
                // back to the matching ( and discards it, failing if none is open.
                if (LEFT_BRACKET.equals(symbol)) {
                    operatorStack.push(OperatorToken.newBuilder().setSymbol(symbol).build());
                } else {
                    while (!operatorStack.isEmpty() && !operatorStack.peek().getSymbol().equals(LEFT_BRACKET)) {
                        tokens.addLast(operatorStack.pop());
                    }
                    if (operatorStack.isEmpty() || !operatorStack.peek().getSymbol().equals(LEFT_BRACKET)) {
                        DmpLog.error(TAG, "bracket not match");
                        return null;
                    }
                    operatorStack.pop();
                }
            } else {
                DmpLog.error(TAG, String.format("symbol[%s] not recognize.", symbol));
                return null;
            }
        }

        // Leftover operators are flushed; a left bracket still here was never closed, as in ($0,
        // and fails.
        while (!operatorStack.isEmpty()) {
            OperatorToken token = operatorStack.pop();
            if (isBinaryOperator(token.getSymbol())) {
                tokens.addLast(token);
            } else {
                DmpLog.error(TAG, String.format("symbol[%s] is not a operator, " +
                    "illegal expression[%s].", token.getSymbol(), expression));
                return null;
            }
        }
        // The last character skips the per-character count check, so this pass catches cases such
        // as $0$1, which ends with two operands and no operator.
        if (!isValidPostfix(operandNum, operatorNum, tokens)) {
            DmpLog.error(TAG, String.format("examine expression[%s] " +
                "operandNum[%d] operatorNum[%d] not legal.", expression, operandNum, operatorNum));
            return null;
        }

        return ParsedExpression.newBuilder().
            setExpression(expression).
            setTokens(tokens).
            setOperandCount(operandNum).
            setOperatorCount(operatorNum).
            build();
    }
}
