package com.oplus.oss.common.ai

/** The scopes a query can prefer; their names are the probe values the model returns. */
enum class QueryScope {
    THIRD_FILE, SETTINGS, DOCUMENT, NOTE, TODO, CALENDAR_TODO, CALENDAR, PICTURE
}
