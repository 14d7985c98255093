package com.oplus.oss.bussiness.gallery.bucket

import com.oplus.oss.common.utils.DmpLog

/**
 * Aho-Corasick Automaton Implementation
 * Supports efficient multi-pattern matching: build once, match O(n) time complexity
 */
class AhoCorasickMatcher(private val keywords: List<String>) {

    private val root: TrieNode = TrieNode()
    /**
     * Stays false for an empty keyword list. Queries then return 0, an empty set or false.
     */
    private var ready: Boolean = false

    init {
        if (keywords.isNotEmpty()) {
            addKeywords()
            buildFailureLinks()
            ready = true
        }
    }

    /**
     * Create AhoCorasickMatcher from serialized data
     * @param serializedData Serialized object data from toMap()
     */
    constructor(serializedData: Map<String, Any?>) : this(emptyList()) {
        try {
            // this(emptyList()) leaves the trie empty and ready false, so the root is filled here
            // from the map.
            root.children.clear()
            val rootData = serializedData["root"] as? Map<String, Any?>
            rootData?.let {
                val restoredRoot = TrieNode.parseNode(it as Map<String, Any>)
                // Copy the restored structure to this root
                root.children.putAll(restoredRoot.children)
                root.isEnd = restoredRoot.isEnd
                root.output = restoredRoot.output
            }
            // After deserialization, failure links need to be rebuilt
            buildFailureLinks()
            // Also set when "root" is missing. That leaves an empty trie that never matches.
            ready = true
        } catch (e: ClassCastException) {
            DmpLog.errorWithThrowable(
                "AhoCorasickMatcher",
                "Failed to deserialize AhoCorasickMatcher: Type cast error - ${e.message}",
                e
            )
            ready = false
        } catch (e: IllegalArgumentException) {
            DmpLog.errorWithThrowable(
                "AhoCorasickMatcher",
                "Failed to deserialize AhoCorasickMatcher: Invalid data format - ${e.message}",
                e
            )
            ready = false
        } catch (e: IllegalStateException) {
            DmpLog.errorWithThrowable(
                "AhoCorasickMatcher",
                "Failed to deserialize AhoCorasickMatcher: Illegal state - ${e.message}",
                e
            )
            ready = false
        }
    }

    /**
     * Add all keywords to the Trie tree
     */
    private fun addKeywords() {
        for (keyword in keywords) {
            // Empty keywords are skipped. Keywords are stored lowercased, so matching ignores case
            // and keywords differing only in case collapse into one output.
            if (keyword.isEmpty()) continue
            val lowerKeyword = keyword.lowercase()
            var current = root

            // Traverse and create each character node
            for (char in lowerKeyword) {
                current = current.children.getOrPut(char) { TrieNode() }
            }

            // Mark as end node and store output with the lowercased keyword
            current.isEnd = true
            if (current.output == null) {
                current.output = mutableSetOf()
            }
            current.output?.add(lowerKeyword)
        }
    }

    /**
     * Build failure links (BFS traversal)
     * Use parent field to establish fail pointers
     */
    private fun buildFailureLinks() {
        // The parent field holds the failure link, not the trie parent. BFS fixes shallower links
        // before deeper nodes read them.
        val queue = ArrayDeque<TrieNode>()

        // 1st layer nodes' parent points to root
        for ((_, child) in root.children) {
            child.parent = root
            queue.add(child)
        }

        // BFS traversal to build failure links
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()

            // Traverse all child nodes
            for ((char, child) in current.children) {
                // Find the fail pointer for child
                var failTarget = current.parent

                // Follows failure links from the parent's link until a node has a child on the
                // same character. A null link ends the chain, and root becomes the target. For
                // example, with "he" and "she", the "e" under "sh" links to the "e" under "h".
                while (failTarget != null && !failTarget.children.containsKey(char)) {
                    failTarget = failTarget.parent
                }

                // Establish parent pointer: if no match found, point to root
                child.parent = failTarget?.children?.get(char) ?: root

                queue.add(child)
            }
        }
    }

    /**
     * Count the number of matching keywords found in text
     * @param text Text to match
     * @return Number of matching keywords found
     */
    fun countMatches(text: String): Int {
        // Counts distinct keywords, not occurrences: "aa" in "aaaa" counts once.
        if (!ready || text.isEmpty()) return 0
        return findMatches(text).size
    }

    /**
     * Find all matching keywords in the text
     * @param text Text to match
     * @return Set of matched keywords
     */
    fun findMatches(text: String): Set<String> {
        if (!ready || text.isEmpty()) return emptySet()

        val matches = mutableSetOf<String>()
        var current = root
        val lowerText = text.lowercase()

        for (char in lowerText) {
            // Follow failure links until a matching child is found
            while (current != root && !current.children.containsKey(char)) {
                current = current.parent ?: root
            }

            // If child is found, move to child node, otherwise stay at root
            current = current.children[char] ?: root

            // Traverse along fail pointers to collect all matched keywords
            var checkNode: TrieNode? = current
            // Walking the failure chain also reports shorter keywords ending at this character,
            // such as "he" inside "she".
            while (checkNode != null && checkNode != root) {
                if (checkNode.isEnd) {
                    checkNode.output?.forEach { matches.add(it) }
                }
                // Move along fail pointer to continue checking
                checkNode = checkNode.parent
            }
        }

        return matches
    }

    /**
     * Check if matched keyword count reaches the threshold
     * @param text Text to check
     * @param threshold Minimum number of matches required, returns true if threshold is 0 or less
     * @return true if not less than threshold
     */
    fun containsAtLeast(text: String, threshold: Int): Boolean {
        // A threshold of 0 or less returns true even for an empty or unready matcher.
        if (threshold <= 0) return true
        if (!ready || text.isEmpty()) return false
        return findMatches(text).size >= threshold
    }

    /**
     * Convert to serializable object map
     * @return Serialized data map, containing root node's object representation
     */
    fun toMap(): Map<String, Any> {
        // Failure links need not survive serialization, because the map constructor rebuilds them.
        return mapOf("root" to root.toMap())
    }
}
