/*
 * Declares a file-private integer constant QUALITY with value 100.
 */
package com.heytap.health.health.bitmap

private const val QUALITY = 100
