/*
 * Forms a character trie node that can round-trip through nested string-keyed maps: toMap
 * serializes the end flag, output words and children recursively, and parseNode rebuilds a tree
 * from such a map.
 */
package com.oplus.oss.bussiness.gallery.bucket

/**
 * Trie 树节点
 */
class TrieNode {
    val children: MutableMap<Char, TrieNode> = mutableMapOf()
    /**
     * Neither toMap nor parseNode carries this link, so nodes rebuilt by parseNode have a null
     * parent.
     */
    var parent: TrieNode? = null
    var isEnd: Boolean = false
    /**
     * Null unless words end here; parseNode leaves it null for an empty list, so an empty set
     * serializes and reloads as null.
     */
    var output: MutableSet<String>? = null

    /**
     * Child character keys become one-character strings so the map can be stored with string keys.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "isEnd" to isEnd,
            "output" to (output?.toList() ?: emptyList()),
            "children" to (children.map { (char, child) -> char.toString() to child.toMap() }.toMap())
        )
    }

    companion object {
        fun parseNode(data: Map<String, Any>): TrieNode {
            val node = TrieNode().apply {
                // Missing or non-boolean values default to false.
                isEnd = data["isEnd"] as? Boolean ?: false

                val outputList = data["output"] as? List<*>
                val outputStrings = outputList?.filterIsInstance<String>() ?: emptyList()
                if (outputStrings.isNotEmpty()) {
                    output = outputStrings.toMutableSet()
                }
            }

            val childrenData = data["children"] as? Map<*, *> ?: emptyMap<Any, Any>()
            childrenData.forEach { (key, value) ->
                val char = (key as? String)?.singleOrNull()
                val childMap = value as? Map<*, *>

                // Entries whose key is not exactly one character, or whose value is not a map, are
                // skipped without error.
                if (char != null && childMap != null) {
                    node.children[char] = parseNode(childMap as Map<String, Any>)
                }
            }
            return node
        }
    }
}
