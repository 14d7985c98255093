/*
 * Runs the registered processors in insertion order, passing each output to the next as
 * StrategyData.
 */
package com.oplus.oss.common.ai.strategy

import com.oplus.oss.common.utils.DmpLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 处理器链，因为类型擦除无法直接保存不同泛型的处理器，因此这里统一转换为Processor<StrategyData, StrategyData>以便简单使用
 **/

class ProcessorChain {
    private var processors: CopyOnWriteArrayList<Processor<StrategyData, StrategyData>> = CopyOnWriteArrayList()

    /**
     * Erasure means the cast only checks the Processor interface at runtime.
     */
    fun addProcessor(processor: Processor<*, *>){
        try {
            processors.add(processor as Processor<StrategyData, StrategyData>)
        } catch (e: TypeCastException) {
            DmpLog.error("TraceUtil", "addProcessor cast error${e.message} ")
        }

    }

    /**
     * If any processor returns null, the later ones are skipped and null is returned. An empty
     * chain returns the input unchanged.
     */
    fun runProcessors(input: StrategyData): StrategyData? {
        var output: StrategyData? = input
        for (processor in processors) {
            output = output?.let { processor.process(it) }
        }
        return output
    }
}
