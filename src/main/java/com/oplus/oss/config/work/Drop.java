/*
 * Guards against frequent calls with a sliding window of call timestamps for each resource and
 * appId+workName. The timestamps are stored in ScopedPrefs as a comma-separated string. Each
 * judgeDrop call adds the current time, clears the history when the gap since the last call
 * exceeds mDelay, and keeps at most mCount entries. Once the window is full it computes the
 * average gap, and it reports a drop when that gap is below mInterval.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ParseUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Drop {

    private static final String TAG = "Drop";

    //方法调用触发丢弃次数
    @SerializedName("count")
    private int mCount;
    //方法调用平均时间间隔下限，单位：ms
    @SerializedName("interval")
    private int mInterval;
    //最近方法调用的时间间隔，单位：ms
    //当最近一次的方法调用距离上次方法调用的时间超过此值时，则清空之前的调用记录
    @SerializedName("delay")
    private int mDelay;

    /**
     * Joins the timestamps with commas. The caller always passes a list holding at least the
     * current time.
     */
    private String createDropString(List<Long> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(values.get(0));
        if (values.size() > 1) {
            for (int i = 1; i < values.size(); i++) {
                sb.append(",");
                sb.append(values.get(i));
            }
        }
        return sb.toString();
    }

    public Pair<Boolean, String> judgeDrop(String resourceName, String appId, String workName) {
        boolean isPassed = false;
        long interval = 0;
        Pair<Boolean, String> pair = new Pair<>(isPassed, "go");
        long curTime = System.currentTimeMillis();
        int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
        ScopedPrefs scopedPrefs = new ScopedPrefs(resourceId);
        // appId and workName are appended with no separator, so the key is per resource, appId and
        // workName.
        String key = "work_drop" + appId + workName;
        String preValues = scopedPrefs.getString(key, null);

        List<Long> values;
        if (!TextUtils.isEmpty(preValues)) {
            values = Arrays.stream(preValues.split(","))
                    .mapToLong(ParseUtils::parseLong).boxed().collect(Collectors.toList());
            //检查是否超出延迟时间
            long lastCall = values.get(values.size() - 1);
            // History is discarded when the clock went backwards or the last call is older than
            // mDelay. The current call then starts a new window.
            if (curTime < lastCall || curTime - lastCall > mDelay) {
                values.clear();
            }
            //添加当前时间
            values.add(curTime);
            //检查队列长度是否已达上限
            if (values.size() > mCount) {
                //若已达上限，删除第一个元素
                values.remove(0);
            }
            //若已达到最大长度，检查调用间隔
            if (values.size() == mCount) {
                // Average gap over the full window. Example: mCount 3 with times 1000, 1400, 1600
                // gives (1600 - 1000) / 2 = 300; with mInterval 500 the call is dropped.
                interval = (values.get(values.size() - 1) -
                        values.get(0)) / (mCount - 1);
                if (interval < mInterval) {
                    pair = new Pair<>(true, String.valueOf(interval));
                } else {
                    pair = new Pair<>(false, String.valueOf(interval));
                }
            }
        } else {
            // The first call for a key only stores its time and is never dropped.
            values = new ArrayList<>();
            values.add(curTime);
        }

        // The updated window is saved even when the call is dropped, so dropped calls still count
        // toward later windows.
        scopedPrefs.putValue(key, createDropString(values));

        if (pair.first) {
            DmpLog.info(TAG, "Trigger frequent call protection mechanism, drop the " +
                    resourceName + " call request");
        }

        return pair;
    }

    public boolean validConfig() {
        // mCount above 1 keeps the divisor mCount - 1 in judgeDrop positive. Zero or negative
        // interval and delay values are rejected.
        return mCount > 1 && mInterval > 0 && mDelay > 0;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    @Override
    public String toString() {
        return "Drop{" +
                "mCount=" + mCount +
                ", mInterval=" + mInterval +
                ", mDelay=" + mDelay +
                '}';
    }
}
