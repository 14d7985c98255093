package com.oplus.filemanager.simulateclick

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Each lookup falls back to walking the whole tree by hand when the platform lookup finds nothing.
 */
internal object NodeFinder {
    fun findByViewId(info: AccessibilityNodeInfo?, widgetId: String): MutableList<AccessibilityNodeInfo> {
        if (info == null) return mutableListOf()

        val idNodes = info.findAccessibilityNodeInfosByViewId(widgetId)
        if (!idNodes.isNullOrEmpty()) {
            return idNodes
        }

        // The manual walk compares viewIdResourceName exactly.
        val results = ArrayList<AccessibilityNodeInfo>()
        collectByViewId(info, widgetId, results)
        return results
    }

    fun findByText(info: AccessibilityNodeInfo?, text: String, fromText: Boolean): MutableList<AccessibilityNodeInfo> {
        if (info == null) return mutableListOf()

        val results = ArrayList<AccessibilityNodeInfo>()
        // The platform text search is used only when fromText is set. Otherwise, or when it finds
        // nothing, the tree is walked for exact text or description equality.
        if (fromText) {
            val byTextNodes = info.findAccessibilityNodeInfosByText(text)
            byTextNodes?.let { results.addAll(it) }
        }

        if (results.isEmpty()) {
            collectByText(info, text, results)
        }
        return results
    }

    fun collectByViewId(info: AccessibilityNodeInfo?, viewId: String, results: ArrayList<AccessibilityNodeInfo>) {
        if (info == null) return
        if (viewId == info.viewIdResourceName) {
            results.add(info)
        }
        for (i in 0 until info.childCount) {
            collectByViewId(info.getChild(i), viewId, results)
        }
    }

    fun collectByText(info: AccessibilityNodeInfo?, text: String, results: ArrayList<AccessibilityNodeInfo>) {
        if (info == null) return
        if (matchesTextOrDescription(info, text)) {
            results.add(info)
        }
        for (i in 0 until info.childCount) {
            collectByText(info.getChild(i), text, results)
        }
    }

    fun matchesTextOrDescription(node: AccessibilityNodeInfo, text: String): Boolean {
        val nodeText = node.text?.toString() ?: ""
        val nodeDesc = node.contentDescription?.toString() ?: ""
        // The comparison is exact and case-sensitive, and a null text or description counts as
        // empty.
        return nodeText == text || nodeDesc == text
    }
}
