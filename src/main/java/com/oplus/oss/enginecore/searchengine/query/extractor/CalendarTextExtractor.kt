package com.oplus.oss.enginecore.searchengine.query.extractor

/**
 * Keywords of a calendar event: the note rule, from its title, or from its description when the title is too short.
 */
internal typealias CalendarTextExtractor = NoteTextExtractor
