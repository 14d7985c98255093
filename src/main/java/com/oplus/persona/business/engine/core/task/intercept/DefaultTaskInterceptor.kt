/*
 * A concrete TaskInterceptor for any nullable input type that adds no members of its own.
 */
package com.oplus.persona.business.engine.core.task.intercept

class DefaultTaskInterceptor<IN : Any?> : TaskInterceptor<IN>
