/*
 * Lists the expression operators and the two parentheses. Each one carries the symbol that Gson
 * uses for it and that toString returns, so logged expressions show "|" or "&".
 */
package com.oplus.oss.enginecore.searchengine;

import com.google.gson.annotations.SerializedName;

/**
 * 运算符
 **/
public enum Operator implements ExprOperator {

    /**
     * 或
     **/
    @SerializedName("|")
    OR("|"),

    /**
     * 与
     **/
    @SerializedName("&")
    AND("&"),

    /**
     * 与可
     **/
    @SerializedName("&?")
    ANDSHOULD("&?"),

    /**
     * 左括号
     **/
    @SerializedName("(")
    LEFT_CLOSE("("),

    /**
     * 右括号
     **/
    @SerializedName(")")
    RIGHT_CLOSE(")");

    private String mSymbol;

    Operator(String symbol) {
        mSymbol = symbol;
    }

    public static Operator[] allOperators() {
        // A new array is built on each call, so callers may change it freely.
        return new Operator[]{OR, AND, ANDSHOULD, LEFT_CLOSE, RIGHT_CLOSE};
    }

    public String getSymbol() {
        return mSymbol;
    }

    @Override
    public String toString() {
        return mSymbol;
    }
}
