/*
 * Holds one named entity (an array of term offsets, a term count, a tag and the entity text) and
 * moves it across a Parcel in a fixed order; Java serialization is also available.
 */
package com.search.dalib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NerEntity implements Parcelable, Serializable {
    int []term_offset;
    int term_cnt;
    String ner_tag;
    String ner_entity;

    /**
     * Reads term_offset, term_cnt, ner_tag and ner_entity in the same order writeToParcel writes
     * them; a null offset array comes back as null.
     */
    public NerEntity(Parcel in) {
        term_offset = in.createIntArray();
        term_cnt = in.readInt();
        ner_tag = in.readString();
        ner_entity = in.readString();
    }

    /**
     * Stores the given array itself, not a copy, so later changes by the caller show through.
     */
    public NerEntity(int[] term_offset, int term_cnt, String ner_tag, String ner_entity){
        this.term_offset = term_offset;
        this.term_cnt = term_cnt;
        this.ner_tag = ner_tag;
        this.ner_entity = ner_entity;
    }

    /**
     * Leaves all fields at their defaults: null array and strings, and term_cnt 0.
     */
    public NerEntity() {
    }

    public String getNer_entity() {
        return ner_entity;
    }

    public String getNer_tag() {
        return ner_tag;
    }

    public int getTerm_cnt() {
        return term_cnt;
    }

    public int[] getTerm_offset() {
        return term_offset;
    }

    public void setNer_entity(String ner_entity) {
        this.ner_entity = ner_entity;
    }

    public void setNer_tag(String ner_tag) {
        this.ner_tag = ner_tag;
    }

    public void setTerm_cnt(int term_cnt) {
        this.term_cnt = term_cnt;
    }

    public void setTerm_offset(int[] term_offset) {
        this.term_offset = term_offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NerEntity> CREATOR
            = new Parcelable.Creator<NerEntity>() {
        @Override
        public NerEntity createFromParcel(Parcel in) {
            return new NerEntity(in);
        }

        @Override
        public NerEntity[] newArray(int size) {
            return new NerEntity[size];
        }
    };

    /**
     * DANerTermInfo.writeToParcel reaches this through writeArray for each entity in its array.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeIntArray(term_offset);
        parcel.writeInt(term_cnt);
        parcel.writeString(ner_tag);
        parcel.writeString(ner_entity);
    }
}
