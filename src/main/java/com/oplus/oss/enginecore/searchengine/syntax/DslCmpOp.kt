package com.oplus.oss.enginecore.searchengine.syntax

/**
 * Comparison of a DslFieldPredicate: IN takes a StrListLiteral, BETWEEN a range literal.
 */
enum class DslCmpOp {
    EQ,
    GT,
    GTE,
    LT,
    LTE,
    LIKE,
    IN,
    BETWEEN
}
