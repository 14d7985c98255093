/*
 * Builds a new chain on each call, PostProcessStrategy then DataProcessStrategy, and returns the
 * output only if it is a FinalResult, otherwise null.
 */
package com.oplus.oss.common.ai.strategy

/**
 * ProcessorChain 初始化管理流程，使用PostProcessStrategy和DataProcessStrategy
 **/
class StrategyPipelineRunner {

    fun execute(input: PostInputData): FinalResult? {
        // 构建策略链
        val processorChain = ProcessorChain()
        processorChain.addProcessor(PostProcessStrategy())
        processorChain.addProcessor(DataProcessStrategy())

        // 执行策略链
        val finalOutputData = processorChain.runProcessors(input)
        return finalOutputData as? FinalResult
    }
}
