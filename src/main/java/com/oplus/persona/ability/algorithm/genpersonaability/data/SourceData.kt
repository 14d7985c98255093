package com.oplus.persona.ability.algorithm.genpersonaability.data

import androidx.annotation.Keep

/**
 * 上传的数据实体类，一个SourceData记录下同一个数据源中上传用户数据的信息
 *
 * @property sourceName 数据源名称
 * @property dataList 数据源的字段集合
 * @property maxDocId 最大的文档ID，不参与序列化
 */
@Keep
data class SourceData(
    val sourceName: String,
    val dataList: MutableList<FieldValues>,
    @Transient
    val maxDocId: Long = 0
)
