// Stand-in for the AI unit SDK's OCR output slot (com.oplus.aiunit.vision.slot.ocr.OcrSlot): the
// OCR unit's result as text blocks.
package com.oplus.aiunit.vision.slot.ocr;

import com.oplus.aiunit.core.base.AiContext;
import com.oplus.aiunit.core.base.OutputSlot;
import com.oplus.aiunit.vision.result.ocr.OcrResult;

public class OcrSlot extends OutputSlot {
    public OcrSlot(AiContext context) {
        super(context);
    }

    public OcrResult getOcrResult() {
        return OcrResult.fromJson(getResultString());
    }
}
