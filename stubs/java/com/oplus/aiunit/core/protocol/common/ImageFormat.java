// Stand-in for the AI unit SDK's image formats (com.oplus.aiunit.core.protocol.common.ImageFormat).
package com.oplus.aiunit.core.protocol.common;

public enum ImageFormat {
    RGB(1), RGBA(2);

    private final int mValue;

    ImageFormat(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
