/*
 * Holds a parsed request: optional hard and soft blocks, a semantic block, a limit and the
 * structured source.
 */
package com.oplus.oss.enginecore.searchengine.syntax

import com.oplus.oss.server.search.StructuredRequest

data class DslRequest(
    val hard: DslHardBlock?,
    val soft: SyntaxMarker?,
    val semantic: DslSemanticBlock,
    val limit : Int,

    val structuredRequest : StructuredRequest,
    ) {}
