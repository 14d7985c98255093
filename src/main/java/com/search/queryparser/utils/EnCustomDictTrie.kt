/*
 * Keeps one shared, lock-guarded trie of English words, where each word ends at a single marked
 * node holding the set of dictionary names it belongs to. Words are lowercased before they go into
 * the trie, so insert and search ignore case. insert and batchInsert build the path on demand, and
 * removeDict unmarks nodes without removing them. toJson and fromJson turn the whole node graph
 * into JSON and back. The cache class uses them to persist and restore the trie. Every public
 * method locks the same instance, and the private helpers run only inside those locked calls.
 */
package com.search.queryparser.utils

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * 英文自定义词典Trie树单例类
 * 用于全局可见的英文自定义词典数据，支持增量更新
 *
 * 核心设计：
 * - 一个单词在树中只有一个END节点标记，该节点上绑定所属的词典名称集合
 *
 * 冲突处理：
 * - 不同自定义词典间可以冲突：同一单词可属于多个词典，因此dictName使用set来维护
 * - 系统不负责冲突的处理
 * - 所有公开方法均为同步方法
 *
 */
class EnCustomDictTrie private constructor() {

    /**
     * Only one trie is ever built, created eagerly with the companion, and one Gson instance is
     * reused for every serialization.
     */
    companion object {
        private const val TAG = "EnCustomDictTrie"
        private val gson = Gson()
        private val instance = EnCustomDictTrie()

        @JvmStatic
        fun getInstance(): EnCustomDictTrie = instance
    }

    /**
     * Only clear and fromJson replace the root as a whole; code elsewhere in the module can read
     * it, but without this object's lock.
     */
    internal var root = TrieNode()
        private set

    /**
     * 按需插入单个词条（词条不存在时创建新节点，存在时直接追加dictNames）
     *
     * @param word 英文词条
     * @param dictName 词典名称
     */
    @Synchronized
    fun insert(word: String?, dictName: String?) {
        // The raw word is checked first and lowercased only afterwards, in findOrCreateNode; a
        // null or empty dictName makes the call do nothing.
        if (!isValidWord(word) || dictName.isNullOrEmpty()) return
        val node = findOrCreateNode(word!!)
        node.isEnd = true
        // Adding a dictionary name the word already has leaves the set unchanged.
        node.dictNames.add(dictName)
        QpLog.d(TAG, "[insert] word=$word, dictName=$dictName")
    }

    /**
     * 批量按需插入词条
     *
     * @param wordDictMap 词条到词典名称的映射 Map<word, dictNames>
     */
    @Synchronized
    fun batchInsert(wordDictMap: Map<String, Set<String>>?) {
        if (wordDictMap.isNullOrEmpty()) return
        var count = 0
        // Entries with an invalid word or an empty name set are skipped without logging, and count
        // includes words that were already present.
        wordDictMap.forEach { (word, dictNames) ->
            if (isValidWord(word) && !dictNames.isNullOrEmpty()) {
                val node = findOrCreateNode(word)
                node.isEnd = true
                node.dictNames.addAll(dictNames)
                count++
            }
        }
        QpLog.d(TAG, "[batchInsert] inserted $count words")
    }

    /**
     * 精确匹配搜索
     *
     * @param word 要搜索的词语
     * @return 该词条对应的词典名称集合，无匹配返回空集合
     */
    @Synchronized
    fun search(word: String?): Set<String> {
        if (!isValidWord(word)) return emptySet()

        var node = root
        // The path is walked in lowercase, the same as on insert, so "Cat" finds a word stored
        // from "CAT"; a missing child ends the search with an empty set.
        word!!.lowercase().forEach { char ->
            val s = char.toString()
            val child = node.children[s] ?: return emptySet()
            node = child
        }
        // A prefix of a stored word that is not itself marked returns empty, and the copy keeps
        // callers from changing the node's set.
        return if (node.isEnd) HashSet(node.dictNames) else emptySet()
    }

    /**
     * 从所有词条中移除指定词典
     * 移除dictNames中的指定词典；若dictNames为空则重置isEnd为false
     *
     * @param dictName 要移除的词典名称
     */
    @Synchronized
    fun removeDict(dictName: String?) {
        if (dictName.isNullOrEmpty()) return
        // The whole tree is visited, and nodes left with no end mark stay in place, so later
        // lookups still walk through them.
        removeDictRecursive(root, dictName)
        QpLog.d(TAG, "[removeDict] dictName=$dictName")
    }

    /**
     * 清空整棵Trie树，重置根节点
     */
    @Synchronized
    fun clear() {
        // Swapping in a new root drops every word and dictionary at once.
        root = TrieNode()
        QpLog.d(TAG, "[clear] all data cleared")
    }

    /**
     * 获取总词条数量（遍历整棵树统计isEnd节点）
     *
     * @return 词条总数
     */
    @Synchronized
    fun getWordCount(): Int = getWordCountRecursive(root)

    /**
     * 序列化整棵Trie树为JSON字符串
     *
     * @return 序列化后的JSON字符串，出错时返回空字符串
     */
    @Synchronized
    fun toJson(): String {
        return try {
            // Returns "" on failure; the cache treats an empty result as a failed save.
            gson.toJson(root)
        } catch (e: Exception) {
            QpLog.e(TAG, "[toJson] failed: ${e.message}")
            ""
        }
    }

    /**
     * 从JSON字符串反序列化为TrieNode树，替换当前root
     *
     * @param json JSON字符串
     * @return 是否成功
     */
    @Synchronized
    fun fromJson(json: String?): Boolean {
        if (json.isNullOrEmpty()) {
            QpLog.w(TAG, "[fromJson] json is null or empty")
            return false
        }
        return try {
            // Gson returns null for input such as the literal "null", which is rejected here, so
            // the current root is kept on every failure.
            val deserialized = gson.fromJson(json, TrieNode::class.java)
            if (deserialized == null) {
                QpLog.e(TAG, "[fromJson] parsed root is null")
                false
            } else {
                // The loaded tree replaces the current one entirely instead of being merged with
                // it.
                root = deserialized
                true
            }
        } catch (e: JsonSyntaxException) {
            QpLog.e(TAG, "[fromJson] JsonSyntaxException: ${e.message}")
            false
        } catch (e: Exception) {
            QpLog.e(TAG, "[fromJson] Exception: ${e.message}")
            false
        }
    }

    // ----------------------------- 辅助方法 -----------------------------

    /**
     * 遍历字符路径，逐层创建缺失的TrieNode，返回终端节点
     *
     * @param word 词条字符串
     * @return 词条对应路径末端的TrieNode
     */
    private fun findOrCreateNode(word: String): TrieNode {
        var node = root
        // Each lowercased character becomes a one-character key; nodes already on the path are
        // reused, so inserting "car" after "cat" adds only one node, under "ca".
        word.lowercase().forEach { char ->
            val s = char.toString()
            node = node.children.getOrPut(s) { TrieNode() }
        }
        return node
    }

    /**
     * 递归遍历整棵树，统计所有isEnd=true的节点数量
     *
     * @param node 当前节点
     * @return 以该节点为根的子树中词条数量
     */
    private fun getWordCountRecursive(node: TrieNode?): Int {
        if (node == null) return 0
        // Counts only marked nodes: after "cat" and "car" are inserted this gives 2, and the
        // shared prefix "ca" is not counted.
        var count = if (node.isEnd) 1 else 0
        node.children.values.forEach { child ->
            count += getWordCountRecursive(child)
        }
        return count
    }

    /**
     * 递归移除指定词典名称
     * 若dictNames移除后为空且当前节点isEnd，则重置isEnd为false
     * 仅判断自身，不向上回溯（不影响其他词条）
     */
    private fun removeDictRecursive(node: TrieNode?, dictName: String) {
        if (node == null) return
        // A word stays marked while it still has at least one other dictionary; the recursion
        // continues into children whatever happens at this node.
        node.dictNames.remove(dictName)
        if (node.dictNames.isEmpty() && node.isEnd) {
            node.isEnd = false
        }
        node.children.values.forEach { child ->
            removeDictRecursive(child, dictName)
        }
    }

    /**
     * 校验词条是否合法（函数）：非null、非空字符串、且通过ASCUtil.isAscCode校验
     *
     * @param word 待校验的词条
     * @return 词条是否合法
     */
    private fun isValidWord(word: String?): Boolean {
        // Both insert and search use this check, so a word it rejects can never be stored or
        // found.
        return !word.isNullOrEmpty() && ASCUtil.isAscCode(word)
    }

    /**
     * 递归打印Trie树结构（树形层级缩进）
     *
     * @param node 当前节点
     * @param prefix 从根到当前节点累积的字母前缀
     * @param indent 递归缩进前缀
     */
    private fun printRecursive(node: TrieNode?, prefix: String, indent: String) {
        if (node == null) return

        // Children are printed in sorted key order, and the last one gets "└── " and a blank
        // indent so deeper levels line up under it.
        val childKeys = node.children.keys.sorted()
        childKeys.forEachIndexed { index, s ->
            val child = node.children[s]!!
            val isLast = (index == childKeys.size - 1)
            // Keys built by insert are always one character; other lengths can come only from
            // loaded JSON and are shown as '?'.
            val c = if (s.length == 1) s[0] else '?'
            val newPrefix = prefix + c
            val connector = if (isLast) "└── " else "├── "
            val childIndent = indent + if (isLast) "    " else "│   "

            val sb = StringBuilder()
            sb.append(indent).append(connector).append(c)
            if (child.isEnd) {
                sb.append(" [END]")
                if (child.dictNames.isNotEmpty()) {
                    sb.append(" -> ${child.dictNames}")
                }
            }
            QpLog.d(TAG, sb.toString())

            printRecursive(child, newPrefix, childIndent)
        }
    }

    /**
     * 打印整棵Trie树的层级结构（调试用）
     */
    @Synchronized
    fun print() {
        // The root has no character of its own, so printing starts from its children.
        if (root.children.isEmpty()) {
            QpLog.d(TAG, "Trie is empty")
            return
        }
        printRecursive(root, "", "")
    }
}
