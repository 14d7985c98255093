package com.oplus.oss.provider

private const val TAG = "DMPVisibilityProvider"
private const val SETTINGS_VISIBLE_ITEM_KEY = "com.oplus.settings.item_visible"
private const val CALL_PERMISSION = "com.oplus.permission.safe.SETTINGS"
