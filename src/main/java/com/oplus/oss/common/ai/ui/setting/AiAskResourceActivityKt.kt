/*
 * Icon size in dp and the pixel rounding offset used above.
 */
@file:JvmName("AiAskResourceActivityKt")

package com.oplus.oss.common.ai.ui.setting

const val ICON_SIZE = 36f

const val HALF = 0.5f
