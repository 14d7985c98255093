package com.oplus.persona.common.log

/** The log under its other name: the same object as PsnLog. */
typealias Logger = PsnLog
