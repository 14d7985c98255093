/*
 * Base recall strategy that holds a strategy's name, priority, recall type and last keyword, and
 * turns a query cursor into a ResultList of doc IDs, each tagged with the strategy's type.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy;

import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;

import java.util.Arrays;

public abstract class BaseRecallStrategy implements Recaller {

    // cursor getInt docID index, first
    protected static final int DOC_ID_INDEX = 0;

    public String name;

    public int priority;

    /**
     * Copied into every result entry's recall type; it is -1 unless set.
     */
    public short type = -1;

    public boolean hasExtends;

    public String keyword;

    public double[] generateDefaultScore(int[] docIDs) {
        double[] scores = new double[docIDs.length];
        for (int i = 0; i < docIDs.length; i++) {
            scores[i] = 1e-10;
        }
        return scores;
    }

    public ResultList generateResultList(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // Arrays are sized from getCount, and column 0 of each row must be the doc ID.
        // try-with-resources closes the cursor before a failure is rethrown as
        // DatabaseReadWriteException 5010.
        int rowNum = cursor.getCount();
        int[] docIDs = new int[rowNum];

        short[] recallTypes = new short[rowNum];
        Arrays.fill(recallTypes, type);
        int index = 0;

        // 使用try-with-resources关闭游标
        try (cursor) {
            while (cursor.moveToNext()) {
                docIDs[index] = cursor.getInt(DOC_ID_INDEX);
                index += 1;
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5010);
        }

        ResultList resultList = ResultList.createFromRaw(rowNum, docIDs);
        return resultList.withRecallTypes(recallTypes);
    }

    public String getKeyword() {
        return keyword;
    }

}
