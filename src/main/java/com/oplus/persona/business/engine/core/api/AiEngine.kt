package com.oplus.persona.business.engine.core.api

/**
 * Represents a generic AI engine capable of processing input data and producing output results.
 *
 * This interface serves as the foundation for various AI engines in the system, parameterized by
 * input and output types to ensure type safety across different AI processing capabilities.
 *
 * @param IN The type of input data that the engine accepts
 * @param OUT The type of output/result data that the engine produces
 */
interface AiEngine<IN, OUT> {

    /**
     * Returns the unique identifier for this AI engine.
     */
    fun getEngineId(): String
}
