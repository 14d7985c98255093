/*
 * Exception carrying a numeric result code; a null message falls back to default text.
 */
package com.oplus.persona.ability.algorithm.impress.exception

class ImpressRequestResultException constructor(
    val code: Int,
    message: String?,
) : Exception(message ?: "Impress operation failed")
