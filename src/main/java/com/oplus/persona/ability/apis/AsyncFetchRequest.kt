/*
 * Names the task whose asynchronous result is to be fetched.
 */
package com.oplus.persona.ability.apis

import androidx.annotation.Keep

@Keep
data class AsyncFetchRequest(val taskID: String)
