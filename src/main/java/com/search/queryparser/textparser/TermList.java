/*
 * Keeps the parsed terms of one query, each word stored once, along with side maps of synonym and
 * named-entity data collected for the query's words. The nested TermInfo holds one word's
 * frequency, weight, field, positions and type. The addTerm and addTermEn families merge a
 * repeated word into its existing entry through the word-to-index map termsMap. addSynTerm and
 * addNerTerm fill the synonym and entity maps. getQueryTermInfos turns the finished list into a
 * fresh list of QueryTermInfo objects for the next parsing stage.
 */
package com.search.queryparser.textparser;

import android.util.Log;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.DASynTermInfo;
import com.search.dalib.SimpleTerm;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TermList implements Serializable {
    private static final long serialVersionUID = -266142592708484152L;
    private static final String TAG = TermList.class.getSimpleName();

    /**
     * Caps the positions kept per word on the merge paths. The first position of a new entry is
     * always stored, and later merges append only while fewer than five are held.
     */
    private static final int MAX_POSITION_LIST_LENGTH = 5;
    /**
     * Weight given to terms added through the three-argument addTerm overload.
     */
    private static final double DEFAULT_IMPORTANCE_DEGREE = 0f;

    /**
     * Per-word record. Fields are written through both instance setters and the static setter
     * overloads further down, and both reach the same fields.
     */
    public static class TermInfo implements Cloneable, Serializable {
        private String word;
        private int freq;
        private String field;
        private double boost;
        private int docFreq;
        private boolean canOmited;
        private double termWeight;
        private String matchType;
        /**
         * Starts as "ori". addTerm changes it to "sync" for non-original words, and addTermEn sets
         * it to whatever termType the caller passes.
         */
        private String mTermType = "ori";
        private List<Integer> positionList = new ArrayList<Integer>();
        private boolean isOriTerm = true;
        private String  oriTermWord;
        private DASynTermInfo daSynTermInfo;
        private List<DANerTermInfo> nerTermInfoList = new ArrayList<DANerTermInfo>();
        private String mType;
        private int mStartLocation;
        private int mEndLocation;

        /**
         * Copies every field into a new TermInfo. positionList becomes a new list holding the same
         * elements, but daSynTermInfo and nerTermInfoList are shared with the source, so editing
         * the entity list of one changes the other.
         */
        public TermInfo clone(){
            TermInfo clone = new TermInfo();
            clone.word = word;
            clone.freq = freq;
            // field and matchType are copied only when non-empty, so an empty-string field in the
            // source becomes null in the clone.
            if(field != null && field.length() > 0){
                clone.field = field;
            }
            clone.boost = boost;
            clone.docFreq = docFreq;
            clone.canOmited = canOmited;
            clone.termWeight = termWeight;
            if(matchType != null && matchType.length() > 0){
                clone.matchType = matchType;
            }
            clone.positionList.addAll(positionList);
            clone.isOriTerm = isOriTerm;
            clone.oriTermWord = oriTermWord;
            clone.daSynTermInfo = daSynTermInfo;
            clone.nerTermInfoList = nerTermInfoList;
            clone.mTermType = mTermType;
            clone.mType = mType;
            clone.mStartLocation = mStartLocation;
            clone.mEndLocation = mEndLocation;
            return clone;
        }

        public void addPosition(Integer position) {
            positionList.add(position);
        }

        public double getBoost() {
            return boost;
        }

        public boolean getCanOmited() {
            return this.canOmited;
        }

        public int getDocFreq() {
            return docFreq;
        }

        public String getField() {
            return field;
        }

        public int getFreq() {
            return freq;
        }

        public String getMatchType() {
            return matchType;
        }

        public List<DANerTermInfo> getNerTermInfos() {
            return nerTermInfoList;
        }

        public String getOriTermWord() {
            return oriTermWord;
        }

        public List<Integer> getPositionList() {
            return positionList;
        }

        public DASynTermInfo getSynTermInfo() {
            return daSynTermInfo;
        }

        public double getTermWeight() {
            return termWeight;
        }

        public String getWord() {
            return word;
        }

        public boolean isCanOmited() {
            return canOmited;
        }

        public boolean isOriTerm() {
            return isOriTerm;
        }

        public int positionListLength() {
            return positionList.size();
        }

        public void setBoost(double boost) {
            this.boost = boost;
        }

        public void setCanOmited(boolean canOmited) {
            this.canOmited = canOmited;
        }

        public void setDocFreq(int docFreq) {
            this.docFreq = docFreq;
        }

        public void setField(String field) {
            this.field = field;
        }

        public void setFreq(int freq) {
            this.freq = freq;
        }

        public void setMatchType(String matchType) {
            this.matchType = matchType;
        }

        public void setNerTermInfos(List<DANerTermInfo> nerTermInfos) {
            this.nerTermInfoList = nerTermInfos;
        }

        public void setOriTerm(boolean isOriTerm) {
            this.isOriTerm = isOriTerm;
        }

        public void setOriTermWord(String oriTermWord) {
            this.oriTermWord = oriTermWord;
        }

        public void setSynTermInfo(DASynTermInfo daSynTermInfo) {
            this.daSynTermInfo = daSynTermInfo;
        }

        public void setTermWeight(double termWeight) {
            this.termWeight = termWeight;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public String getmType() {
            return mType;
        }

        public void setmType(String mType) {
            this.mType = mType;
        }

        public int getmStartLocation() {
            return mStartLocation;
        }

        public void setmStartLocation(int mStartLocation) {
            this.mStartLocation = mStartLocation;
        }

        public int getmEndLocation() {
            return mEndLocation;
        }

        public void setmEndLocation(int mEndLocation) {
            this.mEndLocation = mEndLocation;
        }

        public String getmTermType() {
            return mTermType;
        }

        public void setmTermType(String mTermType) {
            this.mTermType = mTermType;
        }

        @Override
        public String toString() {
            // Prints field, frequency, weight, boost, positions and canOmit, with the word passed
            // through QpLog.PII first. Match type, type and locations are not printed.
            String strInfo = "field[" + field + "]\n word[" + QpLog.PII(word) + "]" +
                    "\n freq[" + freq + "]" +
                    "\n importance degree[" + termWeight + "]" +
                    "\n field boost[" + boost + "]" +
                    "\n positionList[" + positionList + "]" +
                    "\n canOmit[" + getCanOmited() + "]" +
                    "\n }";

            return "termInfo {" + strInfo;
        }

        /**
         * Static accessors that take the record as an argument and read or write the same fields
         * as the instance methods above.
         */
        public static int getFreq(TermInfo termInfo){
            return termInfo.freq;
        }

        public static void setFreq(TermInfo termInfo,int freq){
            termInfo.freq = freq;
        }

        public static List getPositionList(TermInfo termInfo){
            return termInfo.positionList;
        }

        public static void setField(TermInfo termInfo,String field){
            termInfo.field = field;
        }

        public static boolean isOriTerm(TermInfo termInfo){
            return termInfo.isOriTerm;
        }

        public static String getOriTermWord(TermInfo termInfo){
            return termInfo.oriTermWord;
        }

        public static void setOriTermWord(TermInfo termInfo,String oriTermWord){
            termInfo.oriTermWord = oriTermWord;
        }

        public static void setmType(TermInfo termInfo,String mType){
            termInfo.mType = mType;
        }

        public static void setmStartLocation(TermInfo termInfo,int mStartLocation){
            termInfo.mStartLocation = mStartLocation;
        }

        public static void setmEndLocation(TermInfo termInfo,int mEndLocation){
            termInfo.mEndLocation = mEndLocation;
        }

        public static String getmTermType(TermInfo termInfo){
            return termInfo.mTermType;
        }

        public static void setmTermType(TermInfo termInfo,String termType){
            termInfo.mTermType = termType;
        }

        public static void setOriTerm(TermInfo termInfo,boolean isOri){
            termInfo.isOriTerm = isOri;
        }

        public static double getBoost(TermInfo termInfo){
            return termInfo.boost;
        }

        public static void setTermWeight(TermInfo termInfo,double weight){
            termInfo.termWeight = weight;
        }

        public static void setWord(TermInfo termInfo,String word){
            termInfo.word = word;
        }

    }

    /**
     * Entries in insertion order. For words added through addTerm or addTermEn, termsMap holds the
     * index of that word's entry in this list.
     */
    private List<TermInfo> terms;                           // user input query
    /**
     * Written only by the addTerm overloads and addTermEn, each of which stores terms.size() just
     * before appending, so the stored index equals the new entry's position.
     */
    private HashMap<String, Integer> termsMap;              // map every word to terms
    private HashMap<String, DASynTermInfo> synMap;          // map every word to syn
    /**
     * Holds every later synonym for a word whose first synonym already sits in synMap and differs
     * from it. No de-duplication is done among these extras.
     */
    public HashMap<String, List<DASynTermInfo>> extraSynMap;
    private HashMap<String, List<DANerTermInfo>> nerMap;    // map every word to ner
    private List<QueryTermInfo> queryTermInfos;
    private String expression;

    public TermList() {
        terms = new ArrayList<TermInfo>();
        termsMap = new HashMap<String, Integer>();
        queryTermInfos = new ArrayList<QueryTermInfo>();
        synMap = new HashMap<String, DASynTermInfo>();
        nerMap = new HashMap<String, List<DANerTermInfo>>();
        extraSynMap = new HashMap<String, List<DASynTermInfo>>();
    }

    /**
     * Appends as is, without touching termsMap, so the entry is invisible to later merges and the
     * same word can appear more than once.
     */
    public void addQueryTerm(TermInfo termInfo) {
        terms.add(termInfo);
    }

    public void addQueryTerm(String word, int position, String field, double importanceDegree) {
        addQueryTerm(word, position, field, importanceDegree, true, "");
    }

    /**
     * Builds a fresh entry with frequency 1 and the one position. Like the overload above, it
     * appends without indexing or merging, so calling it twice with "car" gives two separate
     * entries.
     */
    public void addQueryTerm(String word, int position, String field, double importanceDegree, boolean isOriTerm, String oriTermWord) {
        if (TextUtils.isEmpty(word)) {
            QpLog.e(TAG, "the param of word in addTerm method is NULL");
            return;
        }
        TermInfo termInfo = new TermInfo();
        TermInfo.setWord(termInfo,word);
        TermInfo.setTermWeight(termInfo,importanceDegree);
        TermInfo.setFreq(termInfo,1);
        TermInfo.getPositionList(termInfo).add(position);
        TermInfo.setField(termInfo,field);
        // A non-original word records the word it was derived from. mTermType stays "ori" here,
        // unlike in addTerm.
        if(!isOriTerm){
            TermInfo.setOriTermWord(termInfo,oriTermWord);
            TermInfo.setOriTerm(termInfo,false);
        }

        terms.add(termInfo);
    }

    /**
     * Runs addTerm and then fetches the entry for word through termsMap, so it returns the merged
     * existing entry when the word was already present. An empty word returns null, and any lookup
     * exception is logged and also gives null.
     */
    public TermInfo addAndGetTerm(String word, int position, String field, double importanceDegree, boolean isOriTerm, String oriTermWord) {
        if (TextUtils.isEmpty(word)) {
            return null;
        }
        addTerm(word, position, field, importanceDegree, isOriTerm, oriTermWord);
        Integer index = termsMap.get(word);
        try {
            return terms.get(index);
        } catch (Exception e) {
            QpLog.e(TAG, "addAndGetTerm: word[" + QpLog.PII(word) + "] exist, but get from list fail, exception[" + e + "]");
            return null;
        }
    }

    public TermInfo addAndGetTerm(String word, int position, String field, double importanceDegree) {
        return addAndGetTerm(word, position, field, importanceDegree, true, "");
    }

    /**
     * Merge-or-insert keyed by word. An existing entry keeps its first weight, field and type, and
     * only its frequency and positions change.
     */
    public void addTerm(String word, int position, String field, double importanceDegree, boolean isOriTerm, String oriTermWord) {
        if (TextUtils.isEmpty(word)) {
            QpLog.e(TAG, "the param of word in addTerm method is NULL");
            return;
        }

        // Example: "car" added three times as an original word at positions 0, 4 and 9 gives one
        // entry with freq 3 and positions [0, 4, 9].
        if (termsMap.containsKey(word)) {
            Integer index = termsMap.get(word);
            try {
                TermInfo termInfo = terms.get(index.intValue());

                // the term is the same as the ori term
                if(isOriTerm){ TermInfo.setFreq(termInfo,TermInfo.getFreq(termInfo) + 1); }

                // After five positions are held, further occurrences still raise freq but add no
                // position, so a word seen seven times keeps only its first five positions.
                if (termInfo.positionListLength() < MAX_POSITION_LIST_LENGTH) {
                    termInfo.addPosition(position);
                }
                if (QpLog.isLoggable()) {
                    Log.v(TAG,
                            "index[" + index.toString() + "]\n word[" + QpLog.PII(word) + "] exist and update the term info,\n " +
                                    "position[" + position + "] \n" + "importance degree[" + importanceDegree + "]\n" +
                                    " freq[" + TermInfo.getFreq(termInfo) + "]\n" +
                                    " termInfoWord[" + termInfo.getWord() + "]\n" +
                                    " termInfoPosition[" + termInfo.getPositionList() + "]\n"
                    );
                }
            } catch (Exception e) {
                // Covers a termsMap index that no longer matches the list. Nothing is changed and
                // the call returns without inserting.
                QpLog.e(TAG, "word[" + QpLog.PII(word) + "] exist, but get from list fail, exception[" + e + "]");
            }

            return;
        }

        TermInfo termInfo = new TermInfo();
        TermInfo.setWord(termInfo,word);
        TermInfo.setTermWeight(termInfo,importanceDegree);
        TermInfo.setFreq(termInfo,1);
        TermInfo.getPositionList(termInfo).add(position);
        TermInfo.setField(termInfo,field);
        // A word added as a synonym is tagged "sync", which lets addTermEn later promote it to an
        // original term.
        if(!isOriTerm){
            TermInfo.setOriTermWord(termInfo,oriTermWord);
            TermInfo.setOriTerm(termInfo,false);
            termInfo.setmTermType("sync");
        }

        // The index must be taken before the add, since terms.size() after the add would point one
        // past the new entry.
        termsMap.put(word, terms.size());
        terms.add(termInfo);
    }

    /**
     * Inserts a prepared entry only when its word is not yet indexed. A duplicate is ignored
     * entirely: frequency, positions and fields of the stored entry are not merged.
     */
    public void addTerm(TermInfo termInfo) {
        String word = termInfo.getWord();
        String field = termInfo.getField();
        if (termsMap.containsKey(word)) {
            return;
        } else {
            termsMap.put(word, terms.size());
            terms.add(termInfo);
        }
    }

    public void addTerm(String word, int position, String field, double importanceDegree) {
        addTerm(word, position, field, importanceDegree, true, "");
    }

    /**
     * Delegates with weight 0, as an original term with an empty original word.
     */
    public void addTerm(String word, int position, String field) {
        addTerm(word, position, field, DEFAULT_IMPORTANCE_DEGREE);
    }

    /**
     * Add nerTerm info to TermList
     * @param oriTerm
     * @param nerTerm
     */
    public void addNerTerm(String oriTerm, DANerTermInfo nerTerm) {
        // An empty or null word is ignored. The first entity for a word creates its list.
        if (TextUtils.isEmpty(oriTerm)) return;

        if(!nerMap.containsKey(oriTerm)) {
            List<DANerTermInfo> nerList = new ArrayList<DANerTermInfo>();
            nerList.add(nerTerm);
            nerMap.put(oriTerm, nerList);
            QpLog.d(TAG, "create nerList, add oriTerm[" + oriTerm + "] NerTerm[" + nerTerm.getNer_name() + "]");
            return;
        }

        List<DANerTermInfo> nerList = nerMap.get(oriTerm);
        boolean isExist = false;
        Iterator it = nerList.iterator();
        while(it.hasNext()){
            DANerTermInfo tmpNer = (DANerTermInfo)it.next();
            // Duplicates are detected by equal entity name only, so a second entity with the same
            // name but other data is dropped.
            if(tmpNer.getNer_name().equals(nerTerm.getNer_name())){
                isExist = true;
                break;
            }
        }

        if(!isExist){
            nerList.add(nerTerm);
            QpLog.d(TAG, "oriTerm[" + oriTerm + "] NerTerm[" + nerTerm.getNer_name() + "]");
        }

    }
    /**
     * Add SynTerm info to TermList
     * @param oriTerm
     * @param synTerm
     */
    public void addSynTerm(String oriTerm, DASynTermInfo synTerm) {
        // Keeps the first synonym per word in synMap. An empty word is ignored.
        if (TextUtils.isEmpty(oriTerm)) return;

        if(!synMap.containsKey(oriTerm)) {
            synMap.put(oriTerm, synTerm);
            return;
        }

        // When the stored entry's getTerm() and the new one's differ under !=, the new one is
        // logged and appended to extraSynMap. Otherwise it is dropped.
        if(synMap.get(oriTerm).getTerm() != synTerm.getTerm()) {
            Log.e(TAG, "oriTerm[" + QpLog.PII(oriTerm) + "] has more than one synTerm!");
            List<DASynTermInfo> sReList = extraSynMap.get(oriTerm);
            if(sReList != null) {
                sReList.add(synTerm);
            } else {
                sReList = new ArrayList<DASynTermInfo>();
                sReList.add(synTerm);
                extraSynMap.put(oriTerm, sReList);
            }
        }
    }

    /**
     * Add English term info to TermList
     * @param term
     * @param field
     * @param isOriTerm
     * @param oriTermWord
     * @param termType
     */
    public void addTermEn(SimpleTerm term, String field, boolean isOriTerm, String oriTermWord,String termType) {
        // SimpleTerm variant of addTerm that also records type and start and end locations. It can
        // promote an entry that first arrived as a synonym into an original term.
        if (TextUtils.isEmpty(term.getWord())) {
            QpLog.e(TAG, "the param of word in addTerm method is NULL");
            return;
        }

        String word = term.getWord();

        if (termsMap.containsKey(word)) {
            Integer index = termsMap.get(word);
            try {
                TermInfo termInfo = terms.get(index.intValue());
                boolean positionAdded = false;

                // the term is the same as the ori term
                if (isOriTerm && TermInfo.isOriTerm(termInfo)) {
                    TermInfo.setFreq(termInfo,TermInfo.getFreq(termInfo) + 1);
                }
                //replace synonym with ori term
                else if(isOriTerm && termInfo.getmTermType().equals("sync"))
                {
                    TermInfo.setOriTerm(termInfo,true);
                    termInfo.setmTermType("ori");
                    TermInfo.setTermWeight(termInfo,term.getWeight());
                    TermInfo.setFreq(termInfo,1);
                    // Appended regardless of the five-position cap. positionAdded then stops the
                    // general branch below from adding the same position again.
                    TermInfo.getPositionList(termInfo).add(term.getPosOfTerm());
                    positionAdded = true;
                    TermInfo.setField(termInfo,field);
                    TermInfo.setmType(termInfo,term.getType());
                    TermInfo.setmStartLocation(termInfo,term.getStartLocation());
                    TermInfo.setmEndLocation(termInfo,term.getEndLocation());
                    TermInfo.setmTermType(termInfo,termType);
                }

                // Synonym occurrences of an existing word, and original occurrences of a
                // non-original entry whose type is not "sync", only add a position, within the
                // cap.
                if (!positionAdded && termInfo.positionListLength() < MAX_POSITION_LIST_LENGTH) {
                    termInfo.addPosition(term.getPosOfTerm());
                }
                if (QpLog.isLoggable()) {
                    Log.v(TAG,
                            "index[" + index.toString() + "]\n word[" + QpLog.PII(term.getWord()) + "] exist and update the term info,\n " +
                                    "position[" + term.getPosOfTerm() + "] \n" + "importance degree[" + term.getWeight() + "]\n" +
                                    " freq[" + TermInfo.getFreq(termInfo) + "]\n" +
                                    " termInfoWord[" + termInfo.getWord() + "]\n" +
                                    " termInfoPosition[" + termInfo.getPositionList() + "]\n"
                    );
                }
            } catch (Exception e) {
                QpLog.e(TAG, "word[" + QpLog.PII(word) + "] exist, but get from list fail, exception[" + e + "]");
            }

            return;
        }

        // New entry. Type and locations come from the SimpleTerm, and weight from its getWeight.
        TermInfo termInfo = new TermInfo();
        TermInfo.setWord(termInfo,word);
        TermInfo.setTermWeight(termInfo,term.getWeight());
        TermInfo.setFreq(termInfo,1);
        TermInfo.getPositionList(termInfo).add(term.getPosOfTerm());
        TermInfo.setField(termInfo,field);
        TermInfo.setmType(termInfo,term.getType());
        TermInfo.setmStartLocation(termInfo,term.getStartLocation());
        TermInfo.setmEndLocation(termInfo,term.getEndLocation());
        if(!isOriTerm){
            TermInfo.setOriTermWord(termInfo, oriTermWord);
            TermInfo.setOriTerm(termInfo, false);
        }
        // termType is stored for original and synonym terms alike, so a synonym is tagged "sync"
        // here only when the caller passes "sync".
        TermInfo.setmTermType(termInfo, termType);

        termsMap.put(word, terms.size());
        terms.add(termInfo);
    }

    public String getExpression() {
        return expression;
    }

    public HashMap<String, List<DANerTermInfo>> getNerMap(){
        return nerMap;
    }

    /**
     * Builds a new list on every call from the current entries, copying word, boost, field,
     * frequency, weight, match type, original word, type and positions. The stored queryTermInfos
     * field is not consulted.
     */
    public List<QueryTermInfo> getQueryTermInfos() {
        // transfer TermInfo to QueryTermInfo
        List<QueryTermInfo> queryTermInfos = new ArrayList<QueryTermInfo>();
        for (TermInfo term : terms) {
            QueryTermInfo queryTermInfo = new QueryTermInfo();
            queryTermInfo.setWord(term.getWord());
            queryTermInfo.setBoost(TermInfo.getBoost(term));
            queryTermInfo.setField(term.getField());
            queryTermInfo.setFreq(term.getFreq());
            queryTermInfo.setTermWeight(term.getTermWeight());
            queryTermInfo.setMatchType(term.getMatchType());
            // A term is reported as a synonym exactly when it is not marked original.
            queryTermInfo.setIsSynTerm(!TermInfo.isOriTerm(term));
            queryTermInfo.setOriWord(TermInfo.getOriTermWord(term));
            queryTermInfo.setOriWord(TermInfo.getOriTermWord(term));
            queryTermInfo.setmTermType(TermInfo.getmTermType(term));

            if(term.getPositionList() != null && term.getPositionList().size() != 0){
                for(Integer pos : term.getPositionList()){
                    queryTermInfo.addPosition(pos);
                }
            }
            queryTermInfos.add(queryTermInfo);
        }
        return queryTermInfos;
    }

    public HashMap<String, DASynTermInfo> getSynMap() {
        return synMap;
    }

    /**
     * Returns null when ID is at or past the end. A negative ID is not checked and reaches
     * terms.get, which throws IndexOutOfBoundsException.
     */
    @Nullable
    public TermInfo getTermByID(int ID) {
        if (ID < length()) {
            return terms.get(ID);
        }
        return null;
    }

    /**
     * Returns the live list. Adding or removing through it bypasses termsMap, and any removal
     * shifts the indexes the map holds.
     */
    public List<TermInfo> getTerms() {
        return terms;
    }

    public int length() {
        return terms.size();
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Replaces the map object itself, so later addNerTerm calls write into the map the caller
     * supplied.
     */
    public void setNerMap(HashMap<String, List<DANerTermInfo>> nerMap){
        this.nerMap = nerMap;
    }

    public void setQueryTermInfos(List<QueryTermInfo> queryTermInfos) {
        this.queryTermInfos = queryTermInfos;
    }

    /**
     * Replaces the map object itself, so later addSynTerm calls write into the map the caller
     * supplied. extraSynMap is not reset.
     */
    public void setSynMap(HashMap<String, DASynTermInfo> synMap) {
        this.synMap = synMap;
    }

    @Override
    public String toString() {
        // Concatenates every entry's toString, one per line, inside "termList { ... }".
        StringBuilder tmpStr = new StringBuilder();
        tmpStr.append("termList {");
        for (TermInfo term : terms) {
            tmpStr.append(term.toString()).append("\n");
        }
        tmpStr.append(" }");
        return tmpStr.toString();
    }
}
