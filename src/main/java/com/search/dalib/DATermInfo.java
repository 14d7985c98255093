/*
 * Holds the data for one term: offset, term_len, basic_term_num, pos, the importance, tight and
 * omit_drop scores, can_omit, term_type_bit, the term text, postag and a list of pinyin strings.
 * Values come in through setters or setFullProperty. The object crosses process boundaries as a
 * Parcelable, with writeToParcel and the Parcel constructor sharing one fixed order of twelve
 * values. Unlike the sibling result types, it is not Serializable.
 */
package com.search.dalib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DATermInfo implements Parcelable {
    int offset;
    int term_len;
    int basic_term_num;
    int pos;
    float importance;
    float tight;
    float omit_drop;
    boolean can_omit;
    int term_type_bit;
    ArrayList<String> pinyinList;
    String term;
    String postag;

    /**
     * Needs pinyinList to be non-null: the no-argument and three-argument constructors create an
     * empty list, while the Parcel constructor keeps whatever list the parcel held.
     */
    public void addPinyinList(String pinyin) {
        pinyinList.add(pinyin);
    }

    public boolean getCanOmit() {
        return can_omit;
    }

    public float getImportance() {
        return importance;
    }

    public int getOffset() {
        return offset;
    }

    public float getOmitDrop() {
        return omit_drop;
    }

    /**
     * Returns the live list, so additions made through it and through addPinyinList affect the
     * same object.
     */
    public ArrayList<String> getPinyinList() {
        return pinyinList;
    }

    public int getPos() {
        return pos;
    }

    public String getPostag() {
        return postag;
    }

    public String getTerm() {
        return term;
    }

    public int getTermLen() {
        return term_len;
    }

    /**
     * Accessor names differ from the fields: getTermNum and setTermNum read and write
     * basic_term_num, and setTypeBit pairs with getTerm_type_bit.
     */
    public int getTermNum() {
        return basic_term_num;
    }

    public int getTerm_type_bit() {
        return term_type_bit;
    }

    public float getTight() {
        return tight;
    }

    public void setCanOmit(boolean can_omit) {
        this.can_omit = can_omit;
    }

    /**
     * Sets nine fields at once; offset, term_type_bit and pinyinList are left as they were and
     * need their own setters.
     */
    public void setFullProperty(
            int term_len,
            int basic_term_num,
            int pos,
            float importance,
            float tight,
            float omit_drop,
            boolean can_omit,
            String term,
            String postag) {
        this.term_len = term_len;
        this.basic_term_num = basic_term_num;
        this.pos = pos;
        this.importance = importance;
        this.tight = tight;
        this.omit_drop = omit_drop;
        this.can_omit = can_omit;
        this.term = term;
        this.postag = postag;
    }

    public void setImportance(float importance) {
        this.importance = importance;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOmitDrop(float omit_drop) {
        this.omit_drop = omit_drop;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setPostag(String postag) {
        this.postag = postag;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTermLen(int term_len) {
        this.term_len = term_len;
    }

    public void setTermNum(int basic_term_num) {
        this.basic_term_num = basic_term_num;
    }

    public void setTight(float tight) {
        this.tight = tight;
    }

    public void setTypeBit(int term_type_bit) {
        this.term_type_bit = term_type_bit;
    }

    /**
     * Reads the twelve values in exactly the order writeToParcel writes them, with the pinyin list
     * last, after term and postag.
     */
    public DATermInfo(Parcel in) {
        offset = in.readInt();
        term_len = in.readInt();
        basic_term_num = in.readInt();
        pos = in.readInt();
        importance = in.readFloat();
        tight = in.readFloat();
        omit_drop = in.readFloat();
        can_omit = in.readBoolean();
        term_type_bit = in.readInt();
        term = in.readString();
        postag = in.readString();
        // readArrayList returns a new ArrayList holding the strings written by writeList.
        pinyinList = in.readArrayList(String.class.getClassLoader());
    }

    /**
     * Sets only term, importance and pos; the other fields stay at zero, false or null, apart from
     * the empty pinyin list.
     */
    public DATermInfo(String term, float importance, int pos) {
        this.importance = importance;
        this.term = term;
        this.pos = pos;
        pinyinList = new ArrayList<String>();
    }

    public DATermInfo() {
        pinyinList = new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DATermInfo> CREATOR
            = new Parcelable.Creator<DATermInfo>() {
        @Override
        public DATermInfo createFromParcel(Parcel in) {
            return new DATermInfo(in);
        }

        @Override
        public DATermInfo[] newArray(int size) {
            return new DATermInfo[size];
        }
    };

    /**
     * Changing the order or adding a field here needs the same change in the Parcel constructor,
     * or every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(offset);
        parcel.writeInt(term_len);
        parcel.writeInt(basic_term_num);
        parcel.writeInt(pos);
        parcel.writeFloat(importance);
        parcel.writeFloat(tight);
        parcel.writeFloat(omit_drop);
        parcel.writeBoolean(can_omit);
        parcel.writeInt(term_type_bit);
        parcel.writeString(term);
        parcel.writeString(postag);
        parcel.writeList(pinyinList);
    }

    @Override
    public String toString() {
        // Lists every field, the pinyin list included through ArrayList.toString, for example
        // pinyinList=[a, b].
        return "DATermInfo{" +
                "offset=" + offset +
                ", term_len=" + term_len +
                ", basic_term_num=" + basic_term_num +
                ", pos=" + pos +
                ", importance=" + importance +
                ", tight=" + tight +
                ", omit_drop=" + omit_drop +
                ", can_omit=" + can_omit +
                ", term_type_bit=" + term_type_bit +
                ", term='" + term + '\'' +
                ", postag='" + postag + '\'' +
                ", pinyinList=" + pinyinList +
                '}';
    }
}
