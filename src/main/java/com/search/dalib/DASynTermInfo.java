/*
 * Holds one synonym-term result (its type, offsets, count, belief, term and original term) and
 * copies it to and from a Parcel in one fixed field order; it can also go through Java
 * serialization.
 */
package com.search.dalib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DASynTermInfo implements Parcelable, Serializable {
    int syn_type;
    int[] syn_offset;
    int syn_cnt;
    float belief;
    long type;
    String term;
    String ori_term;


    /**
     * This is the only constructor, so an instance is built from a Parcel or through CREATOR; it
     * reads the seven fields in exactly the order writeToParcel writes them.
     */
    public DASynTermInfo(Parcel in) {
        syn_type = in.readInt();
        // createIntArray reads the length prefix written by writeIntArray and returns a new array,
        // or null when a null array was written.
        syn_offset = in.createIntArray();
        syn_cnt = in.readInt();
        belief = in.readFloat();
        type = in.readLong();
        term = in.readString();
        ori_term = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getBelief() {
        return belief;
    }

    public String getOriTerm() {
        return ori_term;
    }

    public int getSynCnt() {
        return syn_cnt;
    }

    public int[] getSynOffset() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return syn_offset;
    }

    public int getSynType() {
        return syn_type;
    }

    public String getTerm() {
        return term;
    }

    public long getType() {
        return type;
    }

    public void setBelief(float belief) {
        this.belief = belief;
    }

    public void setOriTerm(String ori_term) {
        this.ori_term = ori_term;
    }

    public void setSynCnt(int syn_cnt) {
        this.syn_cnt = syn_cnt;
    }

    public void setSynOffset(int[] syn_offset) {
        this.syn_offset = syn_offset;
    }

    public void setSynType(int syn_type) {
        this.syn_type = syn_type;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setType(long type) {
        this.type = type;
    }

    public static final Parcelable.Creator<DASynTermInfo> CREATOR
            = new Parcelable.Creator<DASynTermInfo>() {
        @Override
        public DASynTermInfo createFromParcel(Parcel in) {
            return new DASynTermInfo(in);
        }

        @Override
        public DASynTermInfo[] newArray(int size) {
            return new DASynTermInfo[size];
        }
    };

    /**
     * Any new field must be added at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(syn_type);
        parcel.writeIntArray(syn_offset);
        parcel.writeInt(syn_cnt);
        parcel.writeFloat(belief);
        parcel.writeLong(type);
        parcel.writeString(term);
        parcel.writeString(ori_term);
    }
}
