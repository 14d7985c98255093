package com.oplus.oss.bussiness.thumbnail

/**
 * Result of one [ThumbnailLoader.load] call.
 */
enum class LoadResultCode { SUCCESS, FAIL, CONNECTION_ERROR }
