/*
 * Wraps the root boolean predicate of a request's hard block.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class DslHardBlock(
    val root: DslBoolPredicate
)
