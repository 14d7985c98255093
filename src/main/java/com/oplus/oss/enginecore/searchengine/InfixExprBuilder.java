/*
 * Collects operands and operators in order and checks that they form a valid infix expression.
 * Parentheses must balance and must sit next to operands. With the parentheses removed, the rest
 * must alternate operand, operator, operand and must end in an operand. Subclasses such as
 * SearchExprBuilder append items through addOperand and addOperator, then call getValidatedItems
 * when they build.
 */
package com.oplus.oss.enginecore.searchengine;

import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.List;

public class InfixExprBuilder<OPERATOR extends ExprOperator, OPERAND extends Operand> {
    /**
     * This list is public, and getValidatedItems returns it as it is, so the built expression
     * shares this list with the builder.
     */
    public ArrayList<? super ExprElement> items = new ArrayList<>();

    // add operand
    public final InfixExprBuilder<OPERATOR, OPERAND> addOperand(OPERAND operand) {
        items.add(operand);
        return this;
    }

    //添加操作符
    public final InfixExprBuilder<OPERATOR, OPERAND> addOperator(OPERATOR operator) {
        items.add(operator);
        return this;
    }

    // validate
    public ArrayList<? super ExprElement> getValidatedItems() {
        if (!isValidInfix()) {
            throw new IllegalArgumentException("search expr is not a legal infix expression!,Expr = " + items);
        }
        return items;
    }

    public boolean isValidInfix() {
        List<ExprElement> checkedExpr = new ArrayList<>();
        int close = 0;
        for (int pos = 0; pos < items.size(); pos++) {
            Object expr = items.get(pos);
            // An opening parenthesis must be followed by an operand or by another opening
            // parenthesis. It is left out of the alternation check.
            if (expr == Operator.LEFT_CLOSE) {
                close++;
                if (pos + 1 >= items.size()) {
                    DmpLog.error("ExprBuilder", "last char is left close");
                    return false;
                }
                Object next = items.get(pos + 1);
                if (!(next instanceof Operand) && next != Operator.LEFT_CLOSE) {
                    DmpLog.error("ExprBuilder", "left close flow right close after");
                    return false;
                }
                continue;
            }
            if (expr == Operator.RIGHT_CLOSE) {
                // A count below zero means a closing parenthesis came before its opening one. When
                // the first item is ')', this returns before pos - 1 is read.
                close--;
                if (close < 0) {
                    return false;
                }
                Object prev = items.get(pos - 1);
                if (!(prev instanceof Operand) && prev != Operator.RIGHT_CLOSE) {
                    DmpLog.error("ExprBuilder", "right close flow left close before");
                    return false;
                }
                continue;
            }

            checkedExpr.add((ExprElement) expr);
        }

        if (close != 0) {
            DmpLog.error("ExprBuilder", "remain close before");
            return false;
        }

        ExprElement element = checkedExpr.get(checkedExpr.size() - 1);
        if (!(element instanceof Operand)) {
            DmpLog.error("ExprBuilder", "last symbol not operand");
            return false;
        }
        // Example: ( a | b ) & c leaves a | b & c, which alternates and ends in an operand, so it
        // passes. a ( b ) leaves a b and fails at b.
        boolean iteratingOperand = true;
        for (ExprElement expr : checkedExpr) {
            if (iteratingOperand) {
                if (!(expr instanceof Operand)) {
                    DmpLog.error("ExprBuilder", "current symbol : " + expr + " , is not operand");
                    return false;
                }
            } else {
                if (!(expr instanceof Operator)) {
                    DmpLog.error("ExprBuilder", "current symbol : " + expr + " , is not operator");
                    return false;
                }
            }
            iteratingOperand = !iteratingOperand;
        }
        return true;
    }

    // is empty
    public boolean isEmpty() {
        return items.isEmpty();
    }
}
