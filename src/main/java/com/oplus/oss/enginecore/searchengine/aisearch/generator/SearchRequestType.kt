package com.oplus.oss.enginecore.searchengine.aisearch.generator

/**
 * Route of a sniffing search request: the plain query, its keywords alone, or its conditions.
 */
enum class SearchRequestType {
    NORMAL,
    KEYWORD,
    CONDITION
}
