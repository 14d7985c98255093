/*
 * Contract for a service that registers engines by id and maps each update or query input to an
 * output.
 */
package com.oplus.persona.business.engine.core.api

import com.oplus.persona.business.engine.core.api.impl.BaseAiEngine

interface EngineService<IN, OUT> {

    /** 注册引擎，以便服务端根据业务id选引擎 */
    fun registerEngine(engineId:String, aiEngine: BaseAiEngine<*, *>): Unit
    /** 更新 */
    fun update(input: IN): OUT

    /** 查询 */
    fun query(input: IN): OUT
}
