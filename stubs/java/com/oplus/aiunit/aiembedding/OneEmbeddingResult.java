// Stand-in for the AI unit SDK's single-text embedding result
// (com.oplus.aiunit.aiembedding.OneEmbeddingResult).
package com.oplus.aiunit.aiembedding;

import android.util.SparseArray;

public class OneEmbeddingResult {
    private final float[] mEmbedding;
    private final SparseArray<Float> mSparseWeight;

    public OneEmbeddingResult(float[] embedding, SparseArray<Float> sparseWeight) {
        mEmbedding = embedding;
        mSparseWeight = sparseWeight;
    }

    public float[] getEmbedding() {
        return mEmbedding;
    }

    public SparseArray<Float> getSparseWeight() {
        return mSparseWeight;
    }
}
