package com.oplus.oss.enginecore.searchengine.syntax

/**
 * Operator joining the children of a DslBoolPredicate; NOT negates the OR of its children.
 */
enum class DslBoolOp {
    AND,
    OR,
    NOT
}
