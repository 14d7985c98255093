/*
 * Handles the PDF "Do" operator for PDFBox content-stream processing. It looks up the named
 * XObject in the current resources, and if it is an image, saves its bitmap through
 * DocumentImageStorage. It saves at most maxImages images per processor instance. Failures are
 * logged instead of thrown, and stored file names are not returned.
 */
package com.oplus.oss.common.utils.file

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DocumentImageStorage
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.contentstream.operator.OperatorProcessor
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.graphics.PDXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * 指令处理器，主要用于处理指令 docFilePath 为文档路径
 */
class ImageOperatorProcessor(private val docFilePath: String, private val maxImages: Int) : OperatorProcessor() {
    private val TAG = "PDFOCRObject"
    private val IMAGE_OPERATOR: String = "Do"
    var imageCount = 0

    override fun getName(): String {
        return IMAGE_OPERATOR
    }

    /**
     * 用于处理图像指令
     * @param operator 操作符对象，包含当前处理的指令
     * @param operands 操作数
     */
    override fun process(operator: Operator?, operands: List<COSBase?>?) {
        runCatching {
            // A missing operand or a non-COSName operand throws here; the error is caught and
            // logged below.
            val name = operands?.get(0) as COSName
            val xOBject: PDXObject? = context.getResources().getXObject(name)
            // 检查这个对象是否是一个图像对象
            if (xOBject is PDImageXObject) {
                // Images past maxImages are skipped.
                if (imageCount >= maxImages) return
                // The count rises only after an image bitmap is actually obtained.
                val image = xOBject.image ?: return
                imageCount++
                DocumentImageStorage.saveOcrBitmap(image)
            }
        } .exceptionOrNull()?.let { ex ->
            DmpLog.error(TAG, ex.message)
        }
    }
}
