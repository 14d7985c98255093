/*
 * Declares a generic interceptor type over input IN, with no members of its own.
 */
package com.oplus.persona.business.engine.core.task.intercept

interface TaskInterceptor<IN>
