/*
 * Indexes "|"-separated addresses in a character trie. Each of the first four segments is inserted
 * from the root, and the node ending it records the cumulative path up to that segment.
 * searchParagraph normalizes and tokenizes a query through QueryParserProxy, then looks each
 * distinct token up as a whole segment, also allowing one trailing administrative suffix. It trims
 * each token's hits to representatives and drops a token whose hits are contained in the next
 * token's hits. serialize and deserialize round-trip the tree through Gson as nested maps under
 * "root".
 */
package com.oplus.oss.bussiness.gallery.location

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy

class AddressCharTrie {
    companion object {
        private const val TAG = "AddressCharTrie"
    }

    /**
     * Every segment is inserted starting here rather than under its parent segment's node, so the
     * same segment text at any level, such as "北京" as province or city, ends at one shared node.
     */
    private val root = TrieNode(' ')
    /**
     * Lets a lookup word omit one trailing administrative suffix: "浙江" also returns the paths
     * stored under "浙江省".
     */
    private val adminSuffixChars = setOf('省', '市', '州', '区', '县')
    
    //region public method
    /**
     * 序列化 AddressCharTrie 对象
     * @return 序列化的字符串
     */
    fun serialize(): String {
        val rootMap = mapOf("root" to root.toMap())
        val gson = GsonBuilder()
            .create()
        return gson.toJson(rootMap)
    }

    /**
     * 反序列化 AddressCharTrie 对象
     * @param json 序列化的字符串
     * @return 是否反序列化成功
     */
    fun deserialize(json: String): Boolean {
        return try {
            val gson = GsonBuilder()
                .create()
            // Gson decodes nested objects into maps, booleans into Boolean and arrays into lists,
            // which are the types TrieNode.fromMap casts to.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val data = gson.fromJson<Map<String, Any>>(json, type)
            val loadedRoot = TrieNode.fromMap(data["root"] as Map<String, Any>)

            // The current tree is replaced only after the whole input has parsed, so any failure
            // above leaves it untouched and returns false.
            root.children.clear()
            root.children.putAll(loadedRoot.children)
            true
        } catch (e: Exception) {
            DmpLog.error(TAG, "deserialize error: ${e.message}")
            false
        }
    }

    /**
     * 添加一段地址信息，子段与子段之间用"|"分割
     * (e.g.美国|加利福尼亚州|圣荷西|好市多仓储会员店(圣荷西库比蒂诺店))
     * @param address 完整地址信息
     */
    fun addAddress(address: String) {
        // For "美国|加利福尼亚州|圣荷西|好市多仓储会员店(...)", the segment "圣荷西" is stored with the path
        // "美国|加利福尼亚州|圣荷西", and segments beyond the fourth are discarded.
        val segments = splitAddress(address, 4)
        if (segments.isEmpty()) return
        val pathBuilder = StringBuilder()
        segments.forEach { component ->
            if (pathBuilder.isNotEmpty()) pathBuilder.append("|")
            pathBuilder.append(component)
            val currentAddress = pathBuilder.toString()
            insertPath(root, component, currentAddress)
        }
    }
    
    /**
     * 添加多段地址信息，子段与子段之间用"|"分割
     * @param addresses 完整地址信息
     */
    fun addAddresses(addresses: Set<String>) {
        if (addresses.isEmpty()) return
        addresses.forEach { addAddress(it) }
    }
    
    /**
     * 完全匹配搜索
     * @param query 查询字符串
     */
    fun searchParagraph(query: String): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        if (query.isEmpty()) return result
        val timer = System.currentTimeMillis()
        val textParse = listOf<String>().toMutableList()
        textParse.add("ToLower")
        textParse.add("ToSimplifiedChinese")
        textParse.add("ToHalfWidth")
        val queryTerms = QueryParserProxy.getInstance().getQueryTerms(query, textParse)
        if (!queryTerms.isNullOrEmpty()) {
            val parseTime = System.currentTimeMillis()
            result.putAll(collectMatches(queryTerms))
            DmpLog.debug(TAG, "searchParagraphAddress, textParse cost:${parseTime - timer}, total cost:${System.currentTimeMillis() - timer}")
        }
        return result
    }
    //endregion

    //region private method
    fun lookupKeyword(word: String): List<String> {
        // Words under two characters never match, and the set removes repeated paths.
        if (word.isEmpty() || word.length < 2) return emptyList()
        val result = mutableSetOf<String>()
        result.addAll(lookupAddresses(word))
        return result.toList()
    }
    
    private fun lookupAddresses(word: String): List<String> {
        val result = mutableListOf<String>()
        var node = root
        // The word must spell a stored segment from its first character, or nothing is returned. A
        // node reached mid-segment yields only what its suffix children hold.
        for (char in word) {
            node = node.children[char] ?: return emptyList()
        }
        if (node.isEndOfAddress) {
            result.addAll(node.fullAddressSet)
        }
        node.children.forEach { (char, childNode) ->
            if (char in adminSuffixChars && childNode.isEndOfAddress) {
                result.addAll(childNode.fullAddressSet)
            }
        }
        return result
    }
    
    private fun splitAddress(cleanedAddr: String, max: Int = 4): List<String> {
        // Whitespace is stripped inside segments, and empty parts from "||" or edge bars are
        // skipped before the first max are taken.
        if (cleanedAddr.isEmpty()) return emptyList()
        return cleanedAddr
            .replace("\\s".toRegex(), "")
            .split("|")
            .filter { it.isNotEmpty() }
            .take(max)
    }

    private fun insertPath(node: TrieNode, segment: String, fullAddress: String) {
        var currentNode = node
        segment.forEach { char ->
            currentNode = currentNode.children.getOrPut(char) { TrieNode(char, parent = currentNode) }
        }
        // One node can end several paths, since the same segment under different parents adds each
        // cumulative path to this set.
        currentNode.isEndOfAddress = true
        currentNode.fullAddressSet.add(fullAddress)
    }
    
    private fun collectMatches(
        tokens: List<String>,
    ): Map<String, List<String>> {
        if (tokens.isEmpty()) return emptyMap()
        // Lookups run once per distinct token, while dropOverlapped still walks the original
        // order, repeats included.
        val distinctTokens = tokens.distinct()
        val rawMatchMap = distinctTokens.associateWith { token ->
            val directMatches = lookupKeyword(token)
            pickRepresentatives(directMatches)
        }
        val filteredMatches = rawMatchMap.filterValues { it.isNotEmpty() }
        return dropOverlapped(filteredMatches, tokens)
    }
    
    private fun pickRepresentatives(fullAddresses: List<String>): List<String> {
        if (fullAddresses.size <= 1) return fullAddresses.distinct()
        val uniqueAddresses = fullAddresses.distinct()
        // Groups siblings that share everything but their last segment, and an address with no "|"
        // is its own key.
        val groupedMap = uniqueAddresses.groupBy { it.substringBeforeLast("|") }
        val representatives = mutableSetOf<String>()

        groupedMap.forEach { (commonPrefix, addresses) ->
            if (addresses.size == 1) {
                representatives.add(addresses.first())
                return@forEach
            }

            val nearest = addresses.minByOrNull { countSegments(it) } ?: addresses.first()
            representatives.add(nearest)

            val notLongerPrefixed = addresses.filter {
                !(it.startsWith(commonPrefix) && it != commonPrefix)
            }
            representatives.addAll(notLongerPrefixed)
        }

        // Drops any candidate that textually contains another, so of "中国|浙江省" and "中国|浙江省|杭州市"
        // only the shorter is kept. Survivors are ordered by segment count.
        val finalResult = representatives.filter { candidate ->
            representatives.none { other -> other != candidate && candidate.contains(other) }
        }
        return finalResult.sortedBy { countSegments(it) }
    }

    private fun dropOverlapped(
        matchMap: Map<String, List<String>>,
        orderedTokens: List<String>,
    ): Map<String, List<String>> {
        val finalMatches = mutableMapOf<String, List<String>>()
        val containsCache = mutableMapOf<Pair<String, String>, Boolean>()

        // Each token is compared only with the next token's matches. For tokens "浙江" and "杭州"
        // matching "中国|浙江省" and "中国|浙江省|杭州市", the first is dropped. The last token looks up "",
        // which never has matches, so it is kept.
        orderedTokens.forEachIndexed { i, token ->
            val myMatches = matchMap[token] ?: return@forEachIndexed
            val deeperMatches = matchMap[orderedTokens.getOrNull(i + 1) ?: ""] ?: emptyList()

            val isOverlapped = deeperMatches.isNotEmpty() &&
                    anyContains(deeperMatches, myMatches, containsCache)
            if (!isOverlapped) {
                finalMatches[token] = myMatches
            }
        }
        return finalMatches
    }
    
    //region helper method
    private fun countSegments(address: String) = address.count { it == '|' } + 1

    private fun anyContains(
        acc: List<String>,
        cur: List<String>,
        containsCache: MutableMap<Pair<String, String>, Boolean>
    ): Boolean {
        // Identical addresses do not count as overlap, so a path matched by two tokens keeps both.
        // Each pair's contains result is memoized for the whole dropOverlapped call.
        return acc.isNotEmpty() && cur.isNotEmpty() && acc.any { a -> cur.any { c ->
                a != c && (containsCache.getOrPut(a to c) { a.contains(c) })
            }}
    }
    //endregion
    //endregion
}
