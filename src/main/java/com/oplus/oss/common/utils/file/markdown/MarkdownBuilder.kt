/*
 * Composite node that keeps child nodes in insertion order and renders each in turn into one
 * shared StringBuilder with the same indent; toString starts from an empty indent.
 */
package com.oplus.oss.common.utils.file.markdown

class MarkdownBuilder() : MarkdownNode() {

    private val children = mutableListOf<MarkdownNode>()

    fun add(node: MarkdownNode) {
        children.add(node)
    }

    override fun render(builder: StringBuilder, indent: String) {
        children.forEach { it.render(builder, indent) }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        render(builder, "")
        return builder.toString()
    }
}
