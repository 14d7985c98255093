/*
 * Identifies a user by user, device and account ids.
 */
package com.oplus.persona.business.engine.userportrait.data.model

data class User(val userId: String, val deviceId: String, val accountId: String)
