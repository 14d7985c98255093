/*
 * Converts a legacy Word document to plain text with the POI text converter, writing an image
 * marker where pictures and drawn objects sit. When mdTableSupported is set, tables are written as
 * markdown instead of the default table text. Pictures go from the nullable processImage, which
 * sizes and saves them, to the url overload, which writes the marker.
 */
package com.oplus.oss.common.utils.file

import com.oplus.oss.common.utils.file.markdown.MarkdownBuilder
import com.oplus.oss.common.utils.file.markdown.MarkdownTable
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.HWPFDocumentCore
import org.apache.poi.hwpf.converter.TextDocumentFacade
import org.apache.poi.hwpf.converter.WordToTextConverter
import org.apache.poi.hwpf.usermodel.CharacterRun
import org.apache.poi.hwpf.usermodel.OfficeDrawing
import org.apache.poi.hwpf.usermodel.Picture
import org.apache.poi.hwpf.usermodel.Table
import org.apache.poi.util.XMLHelper
import org.w3c.dom.Element

/**
 * 为了插入图片、表格md占位符
 */
class DocTextConverter(
    private val mdTableSupported: Boolean,
    private val facade: TextDocumentFacade = TextDocumentFacade(XMLHelper.newDocumentBuilder().newDocument()),
) : WordToTextConverter(facade) {

    override fun processImage(currentBlock: Element?, inlined: Boolean, picture: Picture?) {
        if (currentBlock == null || picture == null) {
            return
        }
        // Without a pictures manager there is nowhere to save the image, so nothing at all is
        // written for it.
        val manager = picturesManager ?: return

        val vscale = picture.horizontalScalingFactor
        val hscale = picture.verticalScalingFactor

        // Goal sizes are in twips (1440 per inch) and scaling factors in thousandths; e.g. dxaGoal
        // 2880 with a horizontal factor of 500 gives 2880 * 0.5 / 1440 = 1.0 inch, while a factor
        // of 0 or below leaves the size unscaled.
        val width = when {
            vscale > 0 -> picture.dxaGoal.toFloat() * (vscale / 1000f)
            else -> picture.dxaGoal.toFloat()
        } / 1440f

        val height = when {
            hscale > 0 -> picture.dyaGoal.toFloat() * (hscale / 1000f)
            else -> picture.dyaGoal.toFloat()
        } / 1440f

        val filePath = manager.savePicture(
            picture.content, picture.suggestPictureType(), picture.suggestFullFileName(),
            width, height
        )

        // An empty path from the manager means the picture was not stored, so no marker is written
        // for it.
        if (filePath.isNotEmpty()) {
            processImage(currentBlock, inlined, picture, filePath)
        }
    }

    override fun processImage(currentBlock: Element, inlined: Boolean, picture: Picture, url: String) {
        super.processImage(currentBlock, inlined, picture, url)

        // The marker follows whatever the default handling put in the block, so the text carries
        // the saved location inline.
        val textNode =
            facade.createText("<doc_extractor_image>$url</doc_extractor_image>")
        currentBlock.appendChild(textNode)
    }

    override fun processDrawnObject(
        doc: HWPFDocument?,
        characterRun: CharacterRun?,
        officeDrawing: OfficeDrawing?,
        path: String?,
        block: Element?,
    ) {
        // The default drawn-object handling is skipped entirely; only the marker is written, and
        // nothing at all when block or path is null.
        if (block != null && path != null) {
            val textNode =
                facade.createText("<doc_extractor_image>$path</doc_extractor_image>")
            block.appendChild(textNode)
        }
    }

    override fun processTable(wordDocument: HWPFDocumentCore?, flow: Element?, table: Table?) {
        // Falls back to the converter's default table text.
        if (!mdTableSupported) {
            super.processTable(wordDocument, flow, table)
            return
        }

        table ?: return
        val rowCount = table.numRows()
        val markdownBuilder = MarkdownBuilder()
        val tableBuilder = MarkdownTable(false)
        for (rowIdx in 0 until rowCount) {
            val tableRow = table.getRow(rowIdx)
            val numCells = tableRow.numCells()
            // finishRow runs before each row's cells, so every Word row opens a new markdown row.
            tableBuilder.finishRow()

            for (colIdx in 0 until numCells) {
                val tableCell = tableRow.getCell(colIdx)
                val pElement = facade.createTableCell()
                // Every cell after the first gets a leading tab inside its own text.
                if (colIdx != 0) {
                    val isCell = facade.createText("\t")
                    pElement.appendChild(isCell)
                }
                // Cell content is rendered into a separate element and read back as a string, so
                // only the markdown text reaches the flow.
                processCharacters(wordDocument, table.tableLevel, tableCell, pElement)
                tableBuilder.addCell(pElement.textContent!!)
            }
        }
        markdownBuilder.add(tableBuilder)
        // With a null flow the markdown is built but not added anywhere.
        flow?.appendChild(facade.createText(markdownBuilder.toString()))
    }
}
