package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * Trie with Aho-Corasick style failure links for multi-pattern matching.
 *
 * Supports:
 * - Exact pattern matching
 * - Failure links built as patterns are added
 *
 * **Usage:**
 * ```kotlin
 * val trie = PatternTrie()
 * trie.addPattern("【订单】", "ORDER_TAG")
 * trie.addPattern("【账单】", "BILL_TAG")
 *
 * // Single-character input with state
 * val state = trie.root.let { current ->
 *     trie.transition(current, '你')
 * }
 * ```
 *
 */
class PatternTrie {

    /**
     * Automaton state node.
     *
     * A node is terminal when it represents the end of a pattern.
     *
     */
    class Node {
        val children = mutableMapOf<Char, Node>()
        var terminal: Boolean = false
        /**
         * Set only on terminal nodes; it stays null on inner nodes.
         */
        var replacement: String? = null
        /**
         * Failure link for Aho-Corasick automaton.
         * Points to the longest proper suffix that is also a prefix of some pattern.
         */
        var failure: Node = this

        override fun toString(): String = if (terminal) "TerminalNode($replacement)" else "Node"
    }

    val root = Node()
    private val patterns = mutableListOf<String>()
    /**
     * Add a pattern to the trie.
     *
     * @param pattern the pattern string to match
     * @param replacement the replacement text when matched
     */
    fun addPattern(pattern: String, replacement: String) {
        // Empty patterns are dropped, so the root never becomes terminal.
        if (pattern.isEmpty()) return

        var node = root
        for (char in pattern) {
            node = node.children.getOrPut(char) { Node() }
        }

        node.terminal = true
        // Adding the same pattern again overwrites its replacement and adds a second entry to
        // patterns.
        node.replacement = replacement
        patterns.add(pattern)

        // Build failure link for Aho-Corasick
        buildFailureLinks(pattern)
    }

    /**
     * Transition using a single character.
     *
     * @param node current state
     * @param char next character
     * @return next state, or the root when there is no child for [char]
     */
    fun transition(node: Node, char: Char): Node = node.children[char] ?: root

    /**
     * Check if state has a child for the given character.
     */
    fun hasTransition(node: Node, char: Char): Boolean = node.children.containsKey(char)

    /**
     * Replace all matching patterns in the input string.
     *
     * @param input input text to process
     * @return text with all matching patterns replaced
     */
    fun replaceAll(input: String): String {
        val result = StringBuilder()
        var i = 0

        while (i < input.length) {
            var node = root
            var matchedReplacement: String? = null
            var j = i

            // Take the first (shortest) pattern that matches starting at position i
            while (j < input.length && node.children.containsKey(input[j])) {
                node = node.children[input[j]]!!
                // The scan stops at the first terminal node, so the shortest pattern wins. With
                // "ab" and "abc", input "abcd" becomes the "ab" replacement followed by "cd".
                if (node.terminal) {
                    matchedReplacement = node.replacement
                    j++
                    break
                }
                j++
            }

            if (matchedReplacement != null) {
                result.append(matchedReplacement)
                // Skip past the matched pattern
                i = j
            } else {
                // No pattern matched at i, so one character is copied and matching restarts at
                // i+1.
                result.append(input[i])
                i++
            }
        }

        return result.toString()
    }

    /**
     * Build failure links for the Aho-Corasick automaton.
     * Called when adding a new pattern.
     */
    private fun buildFailureLinks(pattern: String) {
        var node = root
        for (char in pattern) {
            // Only nodes on this pattern's path get links, computed against the trie as it stands
            // at this call.
            val child = node.children[char] ?: break
            // Depth-1 nodes have no proper suffix, so they fail to the root.
            if (node == root) {
                child.failure = root
            } else {
                var fail = node.failure
                // Follow failure links until a state can be extended by char, or the root is
                // reached.
                while (fail != root && !fail.children.containsKey(char)) {
                    fail = fail.failure
                }
                // For pattern "aa", node "aa" fails to node "a", because the root has an 'a'
                // child.
                child.failure = fail.children[char] ?: root
            }
            node = child
        }
    }

    companion object
}
