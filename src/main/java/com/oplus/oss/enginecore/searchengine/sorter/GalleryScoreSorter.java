/*
 * Adds to the inherited TF-IDF score a bonus unpacked from the "payload" score field, which holds
 * a distance and a millisecond timestamp. The time part is 1 over the days since the timestamp
 * plus one, with days turning over at an 8-hour offset. A positive distance also adds 1 minus the
 * distance, capped at 1000, divided by 1000. A ratio set on a posting replaces the score entirely,
 * and the constructor accepts only the "payload" field with score field config.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.PackingUtils;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.searchengine.scorer.Scorer;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.searchengine.scorer.TfIdfScorer;

import java.util.HashMap;

/**
 * GalleryScoreSorter:根据payload中的时间和距离增加打分，
 * 时间越近的打分越高
 */
public class GalleryScoreSorter extends TfIdfScorer {
    private static final String TAG = "GalleryScoreSorter";

    private static final int UNIT_S_MS = 1000;
    private static final int UNIT_H_S = 3600;
    private static final int UNIT_D_H = 24;
    /**
     * Eight hours in seconds, added before dividing into days so the day turns over at midnight
     * UTC+8.
     */
    private static final int H_S_8 = 8 * UNIT_H_S;
    /**
     * Distance cap; distances at or beyond it add nothing.
     */
    private static final int POI_PAYLOAD_MAX = 1000;
    private static final String PAYLOAD_NAME = "payload";

    private int mToday;
    private HashMap<Integer, Double> mIncreaseWeights;
    private short mField;


    public GalleryScoreSorter(String field, String type) {
        super(field, type);

        // Computed once per instance; newTfIdfScorer creates a new instance and so gets a fresh
        // day.
        mToday = getTimestampToDay(System.currentTimeMillis());
        IndexConfig config = SearchContextHolder.getContext().getIndexConfig();
        ScoreFieldConfig scoreFieldConfig = config.getScoreFieldConfig(field);

        if (!field.equals(PAYLOAD_NAME) || scoreFieldConfig == null) {
            String error = String.format("sorter[%s] fieldName[%s] has no score field config", TAG, field);
            DmpLog.error(TAG, error);
            throw new IllegalRequestArgumentException(error, 2);
        }
        mField = (short) config.getScoreFieldId(field);
        mIncreaseWeights = new HashMap<>();
    }

    @Override
    public Scorer newInstance() {
        return newTfIdfScorer();
    }

    @Override
    public TfIdfScorer newTfIdfScorer() {
        return new GalleryScoreSorter(mFieldName, mType);
    }

    private int getTimestampToDay(long timestampInMillis) {
        // For example, 86,400,000 ms gives (86,400 + 28,800) / 3600 = 32, and 32 / 24 = 1 after
        // integer division.
        return (int) ((timestampInMillis / UNIT_S_MS + H_S_8) / UNIT_H_S / UNIT_D_H);
    }

    /**
     * 根据时间和距离计算增加权重
     *
     * @param postings 倒排项，其payload打包了距离和时间戳
     */
    private double increaseWeight(TermIdPostings postings) {
        // 通过payload加入时间因子
        long payload = postings.getFieldOffset(mField);

        // payload需根据拍摄时间和提取信息的距离转换
        long[] distAndTs = PackingUtils.unpackLongs(payload);
        // The first unpacked value is the distance and the second is the timestamp, which
        // getTimestampToDay treats as milliseconds.
        int distance = (int) distAndTs[0];
        long timestamp = distAndTs[1];

        int payloadDay = getTimestampToDay(timestamp);
        // A future day is logged and scores 0 instead of dividing by zero or by a negative gap.
        if (payloadDay > mToday) {
            DmpLog.error(TAG, String.format("timestamp[%d] bigger than current timestamp, currentDay[%d] payloadToDay[%d]", timestamp, mToday, payloadDay));
            return 0;
        }
        // 距今天数越少，权重越高
        double weight = 1d / (mToday - payloadDay + 1);
        // -1 means no distance, so only the time weight counts.
        if (-1 == distance) {
            return weight;
        } else if (distance <= 0) {
            String error = String.format("payload to distance[%d] less than 0, it's not legal.", distance);
            DmpLog.error(TAG, error);
            throw new InternalSearchException(error, 26);
        } else {
            // poi
            long adjustDist = (distance > POI_PAYLOAD_MAX) ? POI_PAYLOAD_MAX : distance;
            // For example, today with distance 250 gives 1 + (1 - 0.25) = 1.75, while distance
            // 5000 is capped to 1000 and adds 0.
            return weight + (1.0f - adjustDist / (double)POI_PAYLOAD_MAX);
        }
    }

    @Override
    public <T> double scoreSingleDoc(T item) {
        TermIdPostings postings = (TermIdPostings) item;
        // A ratio other than -1.0 is returned directly, skipping TF-IDF and the payload bonus.
        if (postings.getRatio() != -1.0) {
            return postings.getRatio();
        }
        return super.scoreSingleDoc(item) + increaseWeight((TermIdPostings) item);
    }
}
