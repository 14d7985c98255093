/*
 * Holds one asset record (ids, uri, hash, type, parse flag, reserved text) and carries it between
 * processes as a Parcelable. Fluent setters return this so a record can be built in one chain, and
 * the Parcel constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package com.oplus.oss.backup;

import android.os.Parcel;
import android.os.Parcelable;

public class AssetInfoEntity implements Parcelable {

    private int mAssetID;
    private String mUri;
    private String mSha256;
    private int mType;
    private String mReserved;
    private int mParsed;
    private int mPreChunkID;
    private int mDocID;

    public AssetInfoEntity() {

    }

    /**
     * Reads int, string, string, int, string, int, int, int to match writeToParcel; changing one
     * order without the other shifts every later field.
     */
    public AssetInfoEntity(Parcel source) {
        mAssetID = source.readInt();
        mUri = source.readString();
        mSha256 = source.readString();
        mType = source.readInt();
        mReserved = source.readString();
        mParsed = source.readInt();
        mPreChunkID = source.readInt();
        mDocID = source.readInt();
    }

    public int getAssetID() {
        return mAssetID;
    }

    public int getDocID() {
        return mDocID;
    }

    public int getParsed() {
        return mParsed;
    }

    public int getPreChunkID() {
        return mPreChunkID;
    }

    public String getReserved() {
        return mReserved;
    }

    public String getSha256() {
        return mSha256;
    }

    public int getType() {
        return mType;
    }

    public String getUri() {
        return mUri;
    }


    /**
     * Each setter returns this, so calls chain, as in new
     * AssetInfoEntity().setAssetID(1).setUri(uri).
     */
    public AssetInfoEntity setAssetID(int assetID) {
        mAssetID = assetID;
        return this;
    }

    public AssetInfoEntity setDocID(int docID) {
        mDocID = docID;
        return this;
    }

    public AssetInfoEntity setParsed(int parsed) {
        mParsed = parsed;
        return this;
    }

    public AssetInfoEntity setPreChunkID(int preChunkID) {
        mPreChunkID = preChunkID;
        return this;
    }

    public AssetInfoEntity setReserved(String reserved) {
        mReserved = reserved;
        return this;
    }

    public AssetInfoEntity setSha256(String sha256) {
        mSha256 = sha256;
        return this;
    }

    public AssetInfoEntity setType(int type) {
        mType = type;
        return this;
    }

    public AssetInfoEntity setUri(String uri) {
        mUri = uri;
        return this;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAssetID);
        dest.writeString(mUri);
        dest.writeString(mSha256);
        dest.writeInt(mType);
        dest.writeString(mReserved);
        dest.writeInt(mParsed);
        dest.writeInt(mPreChunkID);
        dest.writeInt(mDocID);
    }

    /**
     * The Parcelable contract needs this static field; Android uses it to rebuild single instances
     * and typed arrays from a Parcel.
     */
    public static final Creator<AssetInfoEntity> CREATOR = new Creator<AssetInfoEntity>() {
        @Override
        public AssetInfoEntity createFromParcel(Parcel source) {
            return new AssetInfoEntity(source);
        }

        @Override
        public AssetInfoEntity[] newArray(int size) {
            return new AssetInfoEntity[size];
        }
    };
}
