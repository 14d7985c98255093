/*
 * Constants used to build chunk processor class names by reflection.
 */
@file:JvmName("ChunkOnFieldConfigKt")

package com.oplus.oss.config.index

internal const val DEFAULT_PROCESSOR_CLASS_NAME = "DefaultProcessor"
internal const val PROCESSOR_CLASS_NAME_PREFIX = "com.oplus.oss.common.utils.chunkprocessor"
