// Stand-in for the AI unit SDK's OCR result (package com.oplus.aiunit.vision.result.ocr): the text
// blocks an OCR unit found, in reading order, each with its text.
package com.oplus.aiunit.vision.result.ocr;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class OcrResult {
    public static class TextBlock {
        private final String mText;

        public TextBlock(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    private final List<TextBlock> mBlocks;

    public OcrResult(List<TextBlock> blocks) {
        mBlocks = blocks;
    }

    /** The blocks of a unit's JSON result ([{"text": ...}, ...]); null when there is none. */
    public static OcrResult fromJson(String json) {
        if (json == null) return null;
        try {
            JSONArray array = new JSONArray(json);
            List<TextBlock> blocks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                blocks.add(new TextBlock(array.getJSONObject(i).optString("text")));
            }
            return new OcrResult(blocks);
        } catch (JSONException e) {
            return null;
        }
    }

    public List<TextBlock> getBlocks() {
        return mBlocks;
    }
}
