/*
 * Holds one named-entity result (a numeric type, a name, a belief score and an array of NerEntity
 * items) and moves it across a Parcel field by field, in a fixed order that writeToParcel and the
 * Parcel constructor must keep in step.
 */
package com.search.dalib;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class DANerTermInfo implements Parcelable, Serializable {
    long type;
    String ner_name;
    float belief;

    NerEntity[] entity;

    /**
     * Reads in the same order writeToParcel writes: type, ner_name, belief, then the entity array;
     * reordering either side scrambles the fields.
     */
    public DANerTermInfo(Parcel in) {
        type = in.readLong();
        ner_name = in.readString();
        belief = in.readFloat();
        // readArray always returns Object[], so copy the elements into a typed array
        Object[] entities = in.readArray(NerEntity.class.getClassLoader());
        // A null array written by writeToParcel comes back as null, so entity stays null rather
        // than becoming empty.
        if (entities != null) {
            entity = new NerEntity[entities.length];
            System.arraycopy(entities, 0, entity, 0, entities.length);
        }
    }

    /**
     * Leaves every field at its default: type 0, belief 0, ner_name and entity null.
     */
    public DANerTermInfo() {
    }
    public float getBelief() {
        return belief;
    }

    public NerEntity[] getEntity() {
        return entity;
    }

    public String getNer_name() {
        return ner_name;
    }

    public long getType() {
        return type;
    }

    public void setBelief(float belief) {
        this.belief = belief;
    }

    public void setEntity(NerEntity[] entity) {
        this.entity = entity;
    }

    public void setNer_name(String ner_name) {
        this.ner_name = ner_name;
    }

    public void setType(long type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DANerTermInfo> CREATOR
            = new Parcelable.Creator<DANerTermInfo>() {
        @Override
        public DANerTermInfo createFromParcel(Parcel in) {
            return new DANerTermInfo(in);
        }

        @Override
        public DANerTermInfo[] newArray(int size) {
            return new DANerTermInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeLong(type);
        parcel.writeString(ner_name);
        parcel.writeFloat(belief);
        parcel.writeArray(entity);
    }
}
