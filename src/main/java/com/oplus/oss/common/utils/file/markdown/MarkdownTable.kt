/*
 * Builds a pipe table from a flat stream of cells: addCell collects the first row until the first
 * finishRow call made with cells present, then appends later cells to a text body. format emits
 * that first row, a separator line and the body; render appends the result plus a newline and
 * ignores the indent.
 */
package com.oplus.oss.common.utils.file.markdown

class MarkdownTable(private val hasHeader: Boolean) : MarkdownNode() {

    private var cells = mutableListOf<String>()
    private val body = StringBuilder()

    // Cells are collected as the first row until that row is finished
    var headerDone = false

    override fun render(builder: StringBuilder, indent: String) {
        builder.append(format())
        builder.append("\n")
    }

    fun addCell(text: String) {
        if (!headerDone) {
            cells.add(text)
        } else {
            body.append(text)
            body.append("|")
        }
    }

    fun format(): String {
        // One dash cell per first-row cell, so a first row of three cells gives "| --- | --- | ---
        // |".
        val separator = cells.joinToString(" | ") { "---" }
        val header = if (hasHeader) {
            cells.joinToString(" | ")
        } else {
            cells.joinToString(" | ") { " " }
        }

        val result = StringBuilder()
        result.append("| ").append(header).append(" |\n")
        result.append("| ").append(separator).append(" |\n")
        val data = body.toString()
        // Without a header, the header line holds blank cells and the collected first row is
        // printed as the first data line instead.
        if (!hasHeader) {
            result.append("| ").append(cells.joinToString(" | ")).append(" |\n")
        }
        result.append(data)

        return result.toString()
    }

    /**
     * Later calls begin a body line: a newline if the body already has text, then a leading pipe
     * that addCell's trailing pipes complete.
     */
    fun finishRow() {
        if (cells.isNotEmpty() && !headerDone) {
            headerDone = true
            return
        }
        if (body.isNotEmpty()) {
            body.append("\n")
        }
        body.append("|")
    }
}
