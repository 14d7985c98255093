/*
 * Scores postings with the inherited TF-IDF score plus a recency bonus read from the "payload"
 * score field as a timestamp in seconds. Day numbers for both now and the payload are counted with
 * an 8-hour shift, and the bonus is 1 divided by the day gap plus one, so newer documents gain
 * more. A ratio already set on a posting replaces the whole score. The constructor rejects any
 * field other than "payload" and any field without score field config.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.searchengine.scorer.TfIdfScorer;

import java.util.HashMap;

/**
 * BasicPlusTimestampScoreSorter:通过payload加入时间信息,进而对其进行排序
 */
public class BasicPlusTimestampScoreSorter extends TfIdfScorer {
    public static final String TAG = "BasicPlusTimestampScoreSorter";
    public static final String PAYLOAD_NAME = "payload";


    private int mCurrentDay;
    private HashMap<Integer, Double> mIncreaseWeights;
    private short mField;


    public BasicPlusTimestampScoreSorter(String field, String type) {
        super(field, type);

        // Seconds since the epoch plus 8 hours, split into whole days, so the day turns over at
        // midnight UTC+8. It is computed once per instance.
        mCurrentDay = (int) ((System.currentTimeMillis() / 1000 + 8 * 3600) / 3600 / 24);
        IndexConfig config = SearchContextHolder.getContext().getIndexConfig();
        ScoreFieldConfig scoreFieldConfig = config.getScoreFieldConfig(field);

        // Both conditions must hold; otherwise IllegalRequestArgumentException is thrown with code
        // 2.
        if (!field.equals(PAYLOAD_NAME) || scoreFieldConfig == null) {
            String error = String.format("sorter[%s] fieldName[%s] has no score field config", TAG, field);
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 2);
        }
        // The score field id is narrowed to short for use with getFieldOffset.
        mField = (short) config.getScoreFieldId(field);
        mIncreaseWeights = new HashMap<>();
    }

    @Override
    public Scorer newInstance() {
        return newTfIdfScorer();
    }

    /**
     * Returns a fresh instance built from the inherited field name and type, which also recomputes
     * the current day and rereads the index config.
     */
    @Override
    public TfIdfScorer newTfIdfScorer() {
        return new BasicPlusTimestampScoreSorter(mFieldName, mType);
    }

    /**
     * 根据时间计算增加权重，根据日期做统一化，避免当月、当日的加权因子一样。
     *
     * @param item 倒排项，其payload为时间戳
     */
    private double increaseWeight(TermIdPostings item) {
        long payload = item.getFieldOffset(mField);
        // The payload is used as whole seconds with the same 8-hour shift as the current day. For
        // example, a payload on the same day gives 1/(0+1) = 1.0, and one three days earlier gives
        // 1/4 = 0.25.
        int statisticDay = (int) ((payload + 8 * 3600) / 3600 / 24);

        // 添加保护跳出机制
        if (statisticDay > mCurrentDay){
            DmpLog.error(TAG, String.format("timestamp[%d] bigger than current timestamp, currentDay[%d] briefToDay[%d]", payload, mCurrentDay, statisticDay));
            return 0;
        }

        // 距今天数越少，权重越高
        return 1d / (mCurrentDay - statisticDay + 1);
    }


    @Override
    public <T> double scoreSingleDoc(T item) {
        TermIdPostings postings = (TermIdPostings) item;
        // A ratio other than -1.0 is returned as-is, which skips both TF-IDF and the time bonus.
        if (postings.getRatio() != -1.0) {
            return postings.getRatio();
        }
        return super.scoreSingleDoc(item) + increaseWeight((TermIdPostings) item);
    }


}
