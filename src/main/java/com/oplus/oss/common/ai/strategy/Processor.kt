/*
 * A single processing step; a null result stops ProcessorChain early.
 */
package com.oplus.oss.common.ai.strategy

interface Processor<Input, Output> {
    fun process(input: Input): Output?
}
