/*
 * Gson type token for deserializing a string-to-string map.
 */
package com.oplus.oss.bussiness.localapp.work

import com.google.gson.reflect.TypeToken

private class AliasSnapshotTypeToken : TypeToken<Map<String, String>>()
