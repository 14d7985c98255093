/*
 * A Gson-serializable prefix-tree node whose children map uses one-character strings as keys.
 * getChild and setChild convert Char to String, and getChildChars ignores any key that is not
 * exactly one character long.
 */
package com.search.queryparser.utils

import com.google.gson.annotations.SerializedName

/**
 * 用于JSON序列化的前缀树节点类
 */
class TrieNode {

    @SerializedName("children")
    val children: MutableMap<String, TrieNode> = HashMap()

    @SerializedName("dictNames")
    val dictNames: MutableSet<String> = HashSet() // 存储包含此词的词典名称

    @SerializedName("isEnd")
    var isEnd = false

    fun getChild(c: Char): TrieNode? {
        return children[c.toString()]
    }

    fun getChildChars(): Set<Char> {
        return children.keys.mapNotNull { if (it.length == 1) it[0] else null }.toSet()
    }

    fun setChild(c: Char, node: TrieNode) {
        children[c.toString()] = node
    }
}
