/*
 * Combines child predicates with one boolean operator; by default this is AND over an empty list.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class DslBoolPredicate(
    val boolOp: DslBoolOp = DslBoolOp.AND,
    val predicates: List<DslPredicate> = emptyList(),
) : DslPredicate
