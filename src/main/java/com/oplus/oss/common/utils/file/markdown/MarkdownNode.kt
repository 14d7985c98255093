/*
 * Base for markdown parts that append their text to a shared StringBuilder.
 */
package com.oplus.oss.common.utils.file.markdown

abstract class MarkdownNode {
    abstract fun render(builder: StringBuilder, indent: String)
}
