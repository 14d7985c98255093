package com.oplus.oss.enginecore.searchengine.explainvalue

/**
 * Private to this file, so subclasses elsewhere log under their own TAG.
 */
private const val TAG = "AISearchSyncCursor"
