/*
 * Holds one character of the address trie with its end flag, the full "|"-joined paths ending
 * here, children keyed by character and a parent link. toMap and fromMap convert a subtree to and
 * from nested maps keyed "char", "isEnd", "fullAddressSet" and "children". The children map is
 * keyed by each child's one-character string, the shape AddressCharTrie passes through Gson.
 */
package com.oplus.oss.bussiness.gallery.location

class TrieNode(
    var character: Char,
    var isEndOfAddress: Boolean = false,
    var fullAddressSet: MutableSet<String> = mutableSetOf(), // fullAddress是用"|"分割的一串地址
    val children: MutableMap<Char, TrieNode> = mutableMapOf(),
    var parent: TrieNode? = null
) {

    /**
     * 从 Map 反序列化节点
     * @return 反序列化得到的节点
     */
    companion object NodeDeserializer {
        /**
         * A missing or mistyped key, or a "char" that is not exactly one character long, throws.
         * An absent children entry just means a leaf, and rebuilt children get this node as
         * parent.
         */
        fun fromMap(data: Map<String, Any>, parent: TrieNode? = null): TrieNode {
            val character = (data["char"] as String).single()
            val isEndOfAddress = data["isEnd"] as Boolean
            val fullAddressSet = (data["fullAddressSet"] as List<*>)
                .filterIsInstance<String>()
                .toMutableSet()

            val node = TrieNode(
                character = character,
                isEndOfAddress = isEndOfAddress,
                fullAddressSet = fullAddressSet,
                parent = parent
            )

            val childrenData = data["children"] as? Map<*, *> ?: emptyMap<String, Any>()

            childrenData.forEach { (childCharStr, childData) ->
                val childChar = (childCharStr as String).single()
                val childNode = fromMap(childData as Map<String, Any>, node)
                node.children[childChar] = childNode
            }

            return node
        }
    }

    /**
     * 将 TrieNode 转换为 Map
     * @return 表示 TrieNode 的 Map
     */
    fun toMap(): Map<String, Any> = mapOf(
        "char" to character.toString(),
        "isEnd" to isEndOfAddress,
        "fullAddressSet" to fullAddressSet,
        "children" to children.map { (childChar, childNode) ->
            childChar.toString() to childNode.toMap()
        }.toMap()
    )
}
