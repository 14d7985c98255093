package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

/**
 * Which recall produced the results to fuse; FuseRecallFactory picks the fuser by it.
 */
enum class FuseRecallType {
    KEYWORD,
    VECTOR
}
