package com.oplus.persona.business.engine.impress.processor.request.handler

/**
 * The handler for an update mode: 0 pull, 1 poll, 2 add, 3 delete, 4 local modification,
 * 5 remote snapshot check.
 */
object RequestHandlerFactory {
    fun create(updateMode: Int): RequestHandler = when (updateMode) {
        0 -> PullRequestHandler()
        1 -> PollingRequestHandler()
        2, 3 -> ModifyRemoteRequestHandler(updateMode)
        4 -> ModificationRequestHandler()
        5 -> QuerySnapshotExistedHandler()
        else -> throw IllegalArgumentException("Unsupported update mode: $updateMode")
    }
}
