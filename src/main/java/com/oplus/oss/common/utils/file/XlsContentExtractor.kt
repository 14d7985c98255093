/*
 * Reads an old binary spreadsheet whose stream is opened when the object is built, turning each
 * sheet into one text item made of a sheet-name line and a markdown table of its cells. It can
 * also add an image item for each picture drawn on a sheet. charCount is a field, so the character
 * budget is shared by all sheets: extractSheet adds to it and extract stops before the next sheet
 * once it is used up. Formula cells are evaluated before formatting. The stream stays open after
 * extract and is released only by close.
 */
package com.oplus.oss.common.utils.file

import android.os.Bundle
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.common.utils.ImageUtils
import com.oplus.oss.common.utils.TimeUtils
import com.oplus.oss.common.utils.file.markdown.MarkdownTable
import java.io.FileInputStream
import org.apache.poi.hssf.usermodel.HSSFPicture
import org.apache.poi.hssf.usermodel.HSSFPictureData
import org.apache.poi.hssf.usermodel.HSSFSheet
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DateUtil

class XlsContentExtractor(private val filePath: String) : FileContentExtractor(".xls") {
    /**
     * Opened in the constructor, so a missing file throws before extract is ever called.
     */
    private val inputStream = FileInputStream(filePath)
    /**
     * Never reset, so a second extract call on the same instance starts from the previous total.
     */
    private var charCount = 0

    override fun extract(maxChars: Int, maxImages: Int, withImages: Boolean): List<FileContentItem> {
        val fileContentList = mutableListOf<FileContentItem>()
        // A file that fails to parse is reported and replaced by an empty workbook, so extract
        // returns no sheet items instead of throwing.
        val workbook = try {
            HSSFWorkbook(inputStream)
        } catch (e: Exception) {
            DmpLog.report(TAG, "HSSFWorkbook exception ${e.message}")
            HSSFWorkbook()
        }

        try {
            for (sheetIndex in 0 until workbook.numberOfSheets) {
                // Checked before each sheet, so once the total reaches maxChars the remaining
                // sheets and their images are skipped.
                if (charCount >= maxChars) {
                    break
                }
                val sheet = workbook.getSheetAt(sheetIndex)
                fileContentList.addAll(extractSheet(workbook, sheet, maxChars))
                if (withImages) {
                    fileContentList.addAll(extractImages(sheet, maxImages))
                }
            }
        } finally {
            // Runs even if a sheet throws; only the workbook is closed here, and the input stream
            // stays open.
            workbook.close()
        }

        // The list can hold more than maxChars characters, because the cell that crosses the limit
        // is kept whole.
        trimTextFromEnd(fileContentList, maxChars)
        return fileContentList
    }

    override fun close() {
        inputStream.close()
    }

    private fun extractSheet(
        workbook: HSSFWorkbook, sheet: HSSFSheet, maxChars: Int
    ): List<FileContentItem> {
        val name = sheet.sheetName
        val builder = StringBuilder()
        val markdownTable = MarkdownTable(false)
        builder.append("Sheet Name: ").append(name).append('\n')

        // The header counts toward the budget: for sheet "Data" it adds 12 + 4 + 1 = 17
        // characters.
        charCount += builder.length

        val rowIterator = sheet.iterator()
        while (rowIterator.hasNext()) {
            val row = rowIterator.next()
            // Called at the start of each row, before that row's cells are added.
            markdownTable.finishRow()
            val cellIterator = row.iterator()
            while (cellIterator.hasNext()) {
                val cell = cellIterator.next()
                val content = cellText(cell, workbook)
                markdownTable.addCell(content)
                // The crossing cell is already in the table before the check. With maxChars 100,
                // charCount 95 and a 10-character cell, the total becomes 105 and extraction
                // stops.
                charCount += content.length
                if (charCount > maxChars) {
                    DmpLog.report(TAG,"extract cell text over limit")
                    break
                }
            }
            // Repeats the check so the outer loop also stops, not just the loop over this row's
            // cells.
            if (charCount > maxChars) {
                DmpLog.report(TAG,"extract row text over limit")
                break
            }
        }
        // Rendered after the header line, so the item text begins with the sheet name.
        markdownTable.render(builder, "")
        val contentText = builder.toString()
        recordText(filePath, contentText)
        return listOf(FileContentItem(ContentType.TEXT, contentText))
    }

    private fun extractImages(sheet: HSSFSheet,maxImages: Int): List<FileContentItem> {
        val fileContentList = mutableListOf<FileContentItem>()

        val drawingPatriarch = sheet.drawingPatriarch
        // A sheet with no drawing has a null patriarch and yields an empty list.
        drawingPatriarch?.children?.forEach { shape ->
            if (shape is HSSFPicture) {
                // imageCount is checked before it is increased. Once it reaches the limit, no more
                // images are taken from this sheet.
                if(imageCount >= maxImages){
                    DmpLog.report(TAG,"extract image over limit")
                    // A non-local return from the inline forEach, which ends this method and skips
                    // the sheet's remaining shapes.
                    return fileContentList
                }
                // return@forEach skips only this shape and moves on to the next.
                val picData: HSSFPictureData = shape.pictureData ?: return@forEach
                picData.suggestFileExtension()
                val picBytes = picData.data ?: return@forEach
                // Counted before decoding and saving, so a picture that fails later still uses up
                // one slot of maxImages.
                imageCount++
                //decode获取位图
                var bitmap = ImageUtils.decodeBitmapWithExif(picBytes) ?: return@forEach
                //xls 中的图片有角度，先旋转了去识别
                val degree = shape.rotationDegree
                if(degree != 0){
                    if (DmpLog.isApkInDebug()) {
                        DmpLog.debug(TAG, "rotation doc:$degree")
                    }
                    bitmap = ImageUtils.rotateBitmap(bitmap, degree)
                }
                val picFileName = DocumentImageStorage.saveOcrBitmap(bitmap)
                // An item is added only when saving gives a file name; its text is empty and the
                // bundle carries the type and the name.
                if (!picFileName.isNullOrEmpty()) {
                    val fileContent = FileContentItem(
                        ContentType.IMAGE,
                        "",
                        Bundle().apply {
                            putInt("fileType", ContentType.IMAGE.value)
                            putString("fileName", picFileName)
                        }
                    )
                    fileContentList.add(fileContent)
                }
            }
        }
        return fileContentList
    }

    private fun cellText(cell: Cell, workbook: HSSFWorkbook): String {
        // 判断cell是否为公式，不是计算公式，就直接获取对应类型内容格式化即可
        if (cell.cellType != CellType.FORMULA) return formatCell(cell)

        // 计算对应的公式
        val formulaEvaluator = workbook.creationHelper.createFormulaEvaluator()
        val newCell = try {
            // evaluateInCell writes the result into the cell, so the cell's type becomes the
            // result's type, which formatCell then checks.
            formulaEvaluator.evaluateInCell(cell)
        } catch (e: Exception) {
            DmpLog.report(TAG, "evaluate formula exception ${e.message}")
            // A formula that cannot be evaluated gives an empty string for that cell.
            return ""
        }

        // 计算结果格式化成文本
        return formatCell(newCell)
    }

    private fun formatCell(cell: Cell): String {
        // Plain numbers use Double.toString, so an integer 3 becomes "3.0". Date-formatted numbers
        // go through TimeUtils. Blank, error and any other types give "".
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> {
                if (DateUtil.isCellDateFormatted(cell)) {
                    TimeUtils.formatDate(cell.dateCellValue)
                } else {
                    cell.numericCellValue.toString()
                }
            }
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            else -> ""
        }
    }

    companion object {
        private const val TAG = "XLSContentExtractor"
    }
}
