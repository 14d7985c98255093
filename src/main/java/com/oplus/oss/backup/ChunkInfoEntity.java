/*
 * Mutable holder for one chunk: content of type T plus document, chunk and asset ids and a term
 * sum. Each setter returns this so calls can chain, but the return type is raw ChunkInfoEntity, so
 * a chain no longer carries T.
 */
package com.oplus.oss.backup;

public class ChunkInfoEntity<T> {
    private T mContent;
    private int mDocID;
    private int mChunkID;
    private int mAssetID;
    private int mTermSum;

    public int getAssetID() {
        return mAssetID;
    }

    public int getChunkID() {
        return mChunkID;
    }

    public T getContent() {
        return mContent;
    }

    public int getDocID() {
        return mDocID;
    }

    public int getTermSum() {
        return mTermSum;
    }

    public ChunkInfoEntity setAssetID(int mAssetID) {
        this.mAssetID = mAssetID;
        return this;
    }

    public ChunkInfoEntity setChunkID(int mChunkID) {
        this.mChunkID = mChunkID;
        return this;
    }

    public ChunkInfoEntity setContent(T mContent) {
        this.mContent = mContent;
        return this;
    }

    public ChunkInfoEntity setDocID(int mDocID) {
        this.mDocID = mDocID;
        return this;
    }

    public ChunkInfoEntity setTermSum(int mTermSum) {
        this.mTermSum = mTermSum;
        return this;
    }
}
