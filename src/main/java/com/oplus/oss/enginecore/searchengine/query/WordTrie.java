/*
 * Character trie whose nodes hold the complete word ending there; insert builds the paths, and the
 * lookups walk them to find stored words that prefix or extend a query.
 */
package com.oplus.oss.enginecore.searchengine.query;

import java.util.HashMap;
import java.util.Map;

public class WordTrie {
    public static class TrieNode {
        public Map<Character, TrieNode> children = new HashMap<>();
        public String word;
    }

    public final TrieNode root = new TrieNode();

    /**
     * 在路径上找首个匹配值
     * @param word 待查找的词
     * @return 匹配到的词
     */
    public String findFirstMatch(String word) {
        TrieNode node = root;

        for (char c : word.toCharArray()) {
            if (!node.children.containsKey(c)) return null;
            node = node.children.get(c);
            if (node.word != null) return node.word;
        }

        return null;
    }

    /**
     * 补全匹配, 如果匹配到的值是子节点, 则查找子节点的值
     * @param prefix 待补全的prefix
     * @return 补全的词
     */
    public String complete(String prefix) {
        TrieNode node = root;

        for (char c : prefix.toCharArray()) {
            if (!node.children.containsKey(c)) return null;
            node = node.children.get(c);
        }

        return findValue(node);
    }

    /**
     * Depth-first search. Which descendant wins depends on HashMap iteration order, which is
     * unspecified.
     */
    public final String findValue(TrieNode node) {
        if (node.word != null) return node.word;
        for (TrieNode child : node.children.values()) {
            String value = findValue(child);
            if (value != null) return value;
        }

        return null;
    }

    /**
     * Reinserting a word only rewrites its end node.
     */
    public void insert(String word) {
        TrieNode node = root;
        for (char c : word.toCharArray()) {
            node.children.computeIfAbsent(c, k -> new TrieNode());
            node = node.children.get(c);
        }
        node.word = word;
    }
}
