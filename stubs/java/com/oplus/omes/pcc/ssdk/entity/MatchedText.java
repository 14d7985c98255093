// Stand-in for the sensitive-text recognizer's span (com.oplus.omes.pcc.ssdk.entity.MatchedText):
// where a sensitive value lies in the text and its kind (senType).
package com.oplus.omes.pcc.ssdk.entity;

public class MatchedText {
    private final int mStart;
    private final int mEnd;
    private final String mSenType;
    private final String mText;

    public MatchedText(int start, int end, String senType, String text) {
        mStart = start;
        mEnd = end;
        mSenType = senType;
        mText = text;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getLength() {
        return mEnd - mStart;
    }

    public String getSenType() {
        return mSenType;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        return mSenType + "[" + mStart + "," + mEnd + ")";
    }
}
