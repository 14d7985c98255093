// Stand-in for the AI unit SDK's input frame (com.oplus.aiunit.core.FrameUnit): one named bitmap and its format.
package com.oplus.aiunit.core;

import android.graphics.Bitmap;
import com.oplus.aiunit.core.protocol.common.ImageFormat;

public class FrameUnit {
    private final Bitmap mBitmap;
    private final String mName;

    public FrameUnit(Bitmap bitmap, String name) {
        mBitmap = bitmap;
        mName = name;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** RGBA for bitmaps with alpha, else RGB. */
    public int getFormat() {
        return (mBitmap.hasAlpha() ? ImageFormat.RGBA : ImageFormat.RGB).getValue();
    }
}
