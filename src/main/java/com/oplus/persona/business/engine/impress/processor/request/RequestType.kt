package com.oplus.persona.business.engine.impress.processor.request

/** What a request (registered by its id in RequestTypeRegistry) was sent for. */
enum class RequestType {
    NONE,
    QUERY,
    CREATE,
    LIST,
    DELETE
}
