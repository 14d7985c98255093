/*
 * Holds a word with a weight, its positions by term and by character, start and end locations and
 * a type string. The four-argument constructor and clone fill only the word, the weight and the
 * two positions, leaving the locations at 0 and type null.
 */
package com.search.dalib;

public class SimpleTerm {
    private String mWord;
    private double mWeight;
    private int mPosOfTerm;
    private int mPosOfCharacter;
    private int mStartLocation;
    private int mEndLocation;
    private String mType;
    public final static double DEFAULT_WEIGHT = 6.6;

    public SimpleTerm(String word, double weight, int posOfTerm, int posOfCharacter) {
        mWord = word;
        mWeight = weight;
        mPosOfTerm = posOfTerm;
        mPosOfCharacter = posOfCharacter;
    }

    /**
     * Copies only word, weight, posOfTerm and posOfCharacter through the four-argument
     * constructor, so a term with locations 3 and 5 and type x clones with 0, 0 and null.
     */
    @Override
    public SimpleTerm clone() {
        return new SimpleTerm(mWord, mWeight, mPosOfTerm, mPosOfCharacter);
    }

    /**
     * Sets all seven fields; apart from the setters, this is the only way to give the locations
     * and type.
     */
    public SimpleTerm(String word, double weight, int posOfTerm, int posOfCharacter, int startLocation, int endLocation, String type) {
        mWord = word;
        mWeight = weight;
        mPosOfTerm = posOfTerm;
        mPosOfCharacter = posOfCharacter;
        mStartLocation = startLocation;
        mEndLocation = endLocation;
        mType = type;
    }

    public int getEndLocation() {
        return mEndLocation;
    }

    public int getPosOfCharacter() {
        return mPosOfCharacter;
    }

    public int getPosOfTerm() {
        return mPosOfTerm;
    }

    public int getStartLocation() {
        return mStartLocation;
    }

    public String getType() {
        return mType;
    }

    public double getWeight() {
        return mWeight;
    }

    public String getWord() {
        return mWord;
    }

    public void setEndLocation(int endLocation) {
        mEndLocation = endLocation;
    }

    public void setPosOfCharacter(int posOfCharacter) {
        mPosOfCharacter = posOfCharacter;
    }

    public void setPosOfTerm(int posOfTerm) {
        mPosOfTerm = posOfTerm;
    }

    public void setStartLocation(int startLocation) {
        mStartLocation = startLocation;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setWeight(double weight) {
        mWeight = weight;
    }

    public void setWord(String word) {
        mWord = word;
    }

    @Override
    public String toString() {
        // Prints all seven fields, with word and type in single quotes.
        return "SimpleTerm{" +
                "mWord='" + mWord + '\'' +
                ", mWeight=" + mWeight +
                ", mPosOfTerm=" + mPosOfTerm +
                ", mPosOfCharacter=" + mPosOfCharacter +
                ", mStartLocation=" + mStartLocation +
                ", mEndLocation=" + mEndLocation +
                ", mType='" + mType + '\'' +
                '}';
    }
}
