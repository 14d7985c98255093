package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.completer

/**
 * request parameter completer
 */
interface RequestParameterCompleter {
    // fill in fields if necessary. eg: token
    @Throws(InterruptedException::class)
    fun complete(request: MutableMap<String, Any>)
}
