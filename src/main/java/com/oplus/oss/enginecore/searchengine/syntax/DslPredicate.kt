/*
 * Sealed marker for predicate nodes, letting when expressions match exhaustively.
 */
package com.oplus.oss.enginecore.searchengine.syntax

sealed interface DslPredicate
