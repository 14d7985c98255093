/*
 * Describes one analyzed word of a query: its text, weight, term and character positions, stopword
 * flag and word class. It also carries a set of tags and an ordered list of synonyms with
 * similarity scores. Tags and synonyms are added after construction through addTag and addSynTerm.
 */
package com.search.queryparser.queryanalyzer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AnalyzedTerm {
    private final List<SynTerm> synTerms = new ArrayList<>();
    /**
     * Because this is a set, adding the same tag twice keeps one copy. setTags replaces the whole
     * set, and passing null makes later addTag calls throw.
     */
    private HashSet<String> tags = new HashSet<>();
    private boolean isStopword;
    private double weight;
    private int characterPos = 0;
    private int termPos = 0;
    private String word;
    private String wordClass;

    public AnalyzedTerm() {
    }

    public AnalyzedTerm(String word, double weight, int termPos, int characterPos, boolean isStopword, String wordClass) {
        this.word = word;
        this.weight = weight;
        this.isStopword = isStopword;
        this.termPos = termPos;
        this.characterPos = characterPos;

        // A null or empty class leaves wordClass null. Otherwise surrounding whitespace is
        // trimmed, unlike setWordClass, which stores its value as given.
        if (wordClass != null && !wordClass.isEmpty()) {
            this.wordClass = wordClass.trim();
        }
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public int getCharacterPos() {
        return characterPos;
    }

    /**
     * Returns the live list, so callers can add or remove synonyms directly.
     */
    public List<SynTerm> getSynTerms() {
        return synTerms;
    }

    public HashSet<String> getTags() {
        return this.tags;
    }

    public int getTermPos() {
        return termPos;
    }

    public double getWeight() {
        return weight;
    }

    public String getWord() {
        return word;
    }

    public String getWordClass() {
        return this.wordClass;
    }

    public boolean isStopword() {
        return this.isStopword;
    }

    public void setCharacterPos(int characterPos) {
        this.characterPos = characterPos;
    }

    public void setStopword(boolean stopword) {
        this.isStopword = stopword;
    }

    public void setTags(HashSet<String> tags) {
        this.tags = tags;
    }

    public void setTermPos(int termPos) {
        this.termPos = termPos;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setWordClass(String wordClass) {
        this.wordClass = wordClass;
    }

    public static class SynTerm {
        private final String synWord;
        private final double similarity;

        public SynTerm(String syn, double similarity) {
            this.synWord = syn;
            this.similarity = similarity;
        }

        public double getSimilarity() {
            return similarity;
        }

        public String getSynWord() {
            return synWord;
        }
    }

    /**
     * Appends without checking for duplicates, so the list keeps insertion order and may hold the
     * same word more than once.
     */
    public void addSynTerm(SynTerm t) {
        synTerms.add(t);
    }

    public void addSynTerm(String s, double similarity) {
        synTerms.add(new SynTerm(s, similarity));
    }
}
