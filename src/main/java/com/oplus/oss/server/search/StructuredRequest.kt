package com.oplus.oss.server.search

/**
 * 结构化查询
 */
sealed interface StructuredRequest
