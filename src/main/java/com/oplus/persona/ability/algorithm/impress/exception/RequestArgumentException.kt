/*
 * IllegalArgumentException subtype; ImpressDataClient.execute throws it for request types without
 * an executor.
 */
package com.oplus.persona.ability.algorithm.impress.exception

class RequestArgumentException constructor(message: String): IllegalArgumentException(message)
