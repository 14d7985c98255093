/*
 * Queries DMP records for each resource name through DmpDataWrapper, using the columns that
 * ColumnsProviderFactory gives for that resource and starting at the param's startDocId. The
 * records then go to that resource's processor from ProcessorFactory. Both methods run this same
 * query: one turns the result into SourceData and the other counts the rows the processor accepts.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.repository

import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import com.oplus.persona.ability.dataadapt.dmp.DmpDataWrapper
import com.oplus.persona.business.engine.portrait.data.dmp.DmpDataQueryParam
import com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider.ColumnsProviderFactory
import com.oplus.persona.business.engine.portrait.data.dmp.processor.ProcessorFactory

object DmpSourceRepository {
    /**
     * 根据资源表名与数据查询起始点获取dmp数据
     *
     * @param params dmp数据查询参数
     * @return 返回特征标签码列表
     */
    fun collectSourceData(params: List<DmpDataQueryParam>) : List<SourceData> {
        val sourceData = mutableListOf<SourceData>()
        for (param in params) {
            val dmpData = DmpDataWrapper.queryDmpData(
                    param.resourceName,
                    ColumnsProviderFactory.createColumnsProvider(param.resourceName).getAllColumns(),
                    param.startDocId
            )
            val processor = ProcessorFactory.createProcessor(param.resourceName)
            // A null result from buildSourceData is skipped, so the returned list follows the
            // order of params but can be shorter, down to empty.
            processor.buildSourceData(dmpData)?.let {
                sourceData.add(it)
            }
        }
        return sourceData
    }

    /**
     * 根据对应资源名称，统计满足条件数据的数量
     * @param param dmp数据查询参数
     * @return 返回数据条数
     */
    fun countMatchingRecords(param: DmpDataQueryParam): Int {
        val processor = ProcessorFactory.createProcessor(param.resourceName)
        val dmpData = DmpDataWrapper.queryDmpData(
                param.resourceName,
                ColumnsProviderFactory.createColumnsProvider(param.resourceName).getAllColumns(),
                param.startDocId
        )
        // Gathers the rows that pass processor.isValid and returns only their count; for example,
        // 5 rows with 2 invalid give 3.
        return mutableListOf<HashMap<String, String>>().apply {
            dmpData.forEach { 
                if (processor.isValid(it)) {
                    this.add(it)
                }
            }
        }.size
    }
}
