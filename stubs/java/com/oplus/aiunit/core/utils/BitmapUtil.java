// Stand-in for the AI unit SDK's bitmap helper (com.oplus.aiunit.core.utils.BitmapUtil).
package com.oplus.aiunit.core.utils;

import android.graphics.Bitmap;

public class BitmapUtil {
    /** The bitmap scaled down, keeping its aspect ratio, to fit within maxWidth x maxHeight; a bitmap that fits is returned as is. */
    public static Bitmap compressBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
