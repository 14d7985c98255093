package com.search.queryparser.init

/**
 * 词典数据类
 *
 * @param word 词语本身
 * @param freq 词频
 * @param wordClass 词性标签
 */
data class DictData(val word: String, val freq: Int, val wordClass: String)
