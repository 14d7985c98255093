package com.oplus.oss.common.utils.file

import android.graphics.Bitmap
import android.graphics.Color
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DocumentImageStorage
import com.oplus.oss.config.ConfigManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/** File indexing reads a document's text through FileReader.readFile, as FileContentStream does. */
@RunWith(RobolectricTestRunner::class)
class FileReaderTest {
    private val dir get() = RuntimeEnvironment.getApplication().cacheDir
    private var resId = 0

    @Before
    fun setUp() {
        ContextUtils.attachContext(RuntimeEnvironment.getApplication())
        resId = ConfigManager.getInstance().getResourceId("file")
    }

    private fun read(file: File, maxLen: Int = 10000) =
        FileReader.joinContent(FileReader.readFile(resId, file.path, maxLen, "", file.lastModified()), true)

    @Test
    fun docxAndTxtGiveTheirText() {
        val docx = File(dir, "plan.docx")
        XWPFDocument().use { doc ->
            doc.createStyles() // word/styles.xml, which Word always writes, marks the zip as a document
            doc.createParagraph().createRun().setText("Quarterly budget review")
            FileOutputStream(docx).use { doc.write(it) }
        }
        assertTrue(read(docx)!!.contains("Quarterly budget review"))

        // UTF-8 without BOM is detected from its three-byte sequences; maxLen cuts the text
        val txt = File(dir, "notes.txt").apply { writeText("第一行\nsecond line\n", Charsets.UTF_8) }
        assertEquals("第一行\nsecond line\n", read(txt))
        val cut = File(dir, "cut.txt").apply { writeText("abcdef\nghijkl\n") }
        assertEquals("abcdef\nghi", read(cut, 10))
        // a line that exactly fills maxLen ends the text; the next line is not read
        val full = File(dir, "full.txt").apply { writeText("abcdefghij\nklm\n") }
        assertEquals("abcdefghij", read(full, 10))
    }

    @Test
    fun pdfGivesItsText() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val pdf = File(dir, "invoice.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                it.showText("Invoice total 42"); it.endText()
            }
            doc.save(pdf)
        }
        assertTrue(read(pdf)!!.contains("Invoice total 42"))
    }

    @Test
    fun pdfImagesStopAtTheImageLimit() {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        val pdf = File(dir, "scans.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { stream ->
                for (i in 0 until 4) {
                    val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(60 * i, 90, 120)) }
                    stream.drawImage(LosslessFactory.createFromImage(doc, bitmap), 50f, 20f + 180f * i)
                }
            }
            doc.save(pdf)
        }
        // where DocumentImageStorage.saveOcrBitmap stores the images it is given
        val images = DocumentImageStorage.getDocImageFile(RuntimeEnvironment.getApplication(), "ImageDocument")
        FileReader.extractPdf(pdf.path, 10000, 1, true)
        assertEquals(1, images.list()?.size ?: 0)
    }

    @Test
    fun typeComesFromMagicBytesThenSuffix() {
        // a zip container named .docx is that office type; one with another name is generic OOXML
        val docx = File(dir, "a.docx").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4, 0, 0, 0, 0)) }
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            FileUtils.getVerifiedMimeType(docx.path))
        val zip = File(dir, "a.bin").apply { writeBytes(docx.readBytes()) }
        assertEquals("application/x-tika-ooxml", FileUtils.getVerifiedMimeType(zip.path))
        // a PDF is known by "%PDF" whatever its name
        val pdf = File(dir, "scan.doc").apply { writeText("%PDF-1.4\n") }
        assertEquals("application/pdf", FileUtils.getVerifiedMimeType(pdf.path))
        assertEquals("text/plain", FileUtils.getVerifiedMimeType(File(dir, "notes.txt").apply { writeText("x") }.path))
        assertEquals(4, FileUtils.getFileType("/sdcard/A.DOCX"))
        assertEquals(0, FileUtils.getFileType("/sdcard/a.mp3"))

        // an unreadable file ends as null and is skipped on the next read while its time is unchanged
        val bad = File(dir, "broken.docx").apply { writeBytes(docx.readBytes()) }
        assertNull(FileReader.readFile(resId, bad.path, 100, "", 1L))
        assertTrue(FileReader.isInBlackList(FileReader.localBlackList, bad.path, 1L))
    }
}
