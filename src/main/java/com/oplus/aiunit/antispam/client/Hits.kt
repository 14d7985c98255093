package com.oplus.aiunit.antispam.client

import androidx.annotation.Keep

/**
 * label to label3 hold successively finer classification levels, from first to fourth.
 */
@Keep
data class Hits(
    val match: List<String>?, // 命中的分词
    val label: Int?, //一级分类
    val label1: Int?, //二级分类
    val label2: Int?, //三级分类
    val label3: Int? // 四级分类
)
