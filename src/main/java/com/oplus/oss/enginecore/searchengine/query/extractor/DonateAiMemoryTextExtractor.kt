package com.oplus.oss.enginecore.searchengine.query.extractor

/**
 * Keywords of a donated AI memory: the note rule, from its title, or from its content when the title is too short.
 */
internal typealias DonateAiMemoryTextExtractor = NoteTextExtractor
