/*
 * Compares one named field against a literal using a comparison operator.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class DslFieldPredicate(
    val field: String,
    val cmpOp: DslCmpOp,
    val literal: DslLiteral
) : DslPredicate
