package com.heytap.mspsdk.ratelimit;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.mspsdk.core.SdkRunTime;
import com.heytap.mspsdk.executor.ThreadExecutor;
import com.heytap.mspsdk.log.MspLog;
import com.heytap.mspsdk.util.SharedPreferencesHelper;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Msp 通道进程 方法调用的频率控制的管理类
 */
public class RateLimitManager {

    protected static final String TAG = "RateLimitManager";

    /**
     * key :
     * clazz.getName() + KEY_SEPARATOR + tag + KEY_SEPARATOR + 进程名
     * value: 对应接口的限流策略
     */
    private final Map<String, RateLimitStrategy> rateLimitStrategyMap = new ConcurrentHashMap<>();

    /**
     * key: clazz.getName()
     *               + KEY_SEPARATOR
     *               + tag
     *               + KEY_SEPARATOR
     *               + methodId
     *               + KEY_SEPARATOR
     *               + 进程名
     * value: List<Long>，此列表的 size 不会大于对应 RateLimitConfig 中的 maxCalls 值，
     *                   列表中保存的是在一定时间内，调用某个方法的时间戳
     */
    private final Map<String, LinkedList<Long>> ipcInvokeTimeQueueMap = new ConcurrentHashMap<>();

    /**
     * Both fields are shared by every key. A change to any queue marks the whole map dirty, and
     * one timestamp throttles saves for all of them.
     */
    private volatile boolean updateSp = false;
    private volatile long saveToSpTime;

    /**
     * This lock only guards creating the queue for a new key. Each queue is then used as the lock
     * for its own timestamps.
     */
    private static final Object lock = new Object();

    private RateLimitManager() {
    }

    /**
     * 根据指定接口的类对象、tag 及方法 id，判断当前接口是否允许被调用
     *
     * @return 若为 ALLOW_INVOKE_CODE_NORMAL 表示本次调用被允许，若为负数表示本次接口调用被跳过
     */
    public int allowInvokeCode(Class<?> clazz, String tag, int methodId) {
        // The strategy key has no methodId, so one strategy serves a class, tag and process. With
        // no strategy, or no config for this methodId, the call is allowed and nothing is
        // recorded.
        final String rateLimitStrategyMapKey = RateLimitUtil.getKey(clazz, tag);
        RateLimitStrategy strategy = rateLimitStrategyMap.get(rateLimitStrategyMapKey);
        if (strategy != null) {
            final RateLimitConfig rateLimitConfig = strategy.getRateLimitConfig(methodId);
            if (rateLimitConfig != null) {
                if (rateLimitConfig.getMaxCalls() > 0
                        && rateLimitConfig.getTimeWindowSeconds() > 0
                        && rateLimitConfig.getCallIntervalSeconds() >= 0) {
                    final String ipcInvokeTimeQueueMapKey = RateLimitUtil.getKey(clazz, tag, methodId);
                    LinkedList<Long> ipcInvokeTimeQueue = ipcInvokeTimeQueueMap.get(ipcInvokeTimeQueueMapKey);
                    if (ipcInvokeTimeQueue == null) {
                        // The map is read again under the lock so that two first calls for the
                        // same key cannot create two queues and lose the records of one. SP is
                        // read only when this process has no queue yet for the key.
                        synchronized (lock) {
                            ipcInvokeTimeQueue = ipcInvokeTimeQueueMap.get(ipcInvokeTimeQueueMapKey);
                            if (ipcInvokeTimeQueue == null) {
                                ipcInvokeTimeQueue = getIpcInvokeTimeQueueFromSp(ipcInvokeTimeQueueMapKey);
                                if (ipcInvokeTimeQueue == null) {
                                    ipcInvokeTimeQueue = new LinkedList<>();
                                }
                                ipcInvokeTimeQueueMap.put(ipcInvokeTimeQueueMapKey, ipcInvokeTimeQueue);
                            }
                        }
                    }
                    // This is wall-clock time and can move backwards. Entries newer than now are
                    // dropped below.
                    final long currentTime = System.currentTimeMillis();
                    MspLog.d(TAG, "key:" + ipcInvokeTimeQueueMapKey + " ipcInvokeTimeQueueMap size = "
                            + ipcInvokeTimeQueueMap.size()
                            + " from save sp = "+(currentTime - saveToSpTime));
                    try {
                        // The interval check, eviction, count and append must run under one lock.
                        // Otherwise two concurrent calls could both see room for the last slot.
                        synchronized (ipcInvokeTimeQueue) {
                            // Null entries at the tail are dropped, then only the newest entry is
                            // compared. The check uses <=. For example, with an interval of 5 s, a
                            // last call at 10000 and now 15000, the difference is 5000 and the
                            // call is rejected. A rejection here returns before eviction.
                            while (!ipcInvokeTimeQueue.isEmpty()) {
                                Long lastOfferTime = ipcInvokeTimeQueue.peekLast();
                                if (lastOfferTime == null) {
                                    ipcInvokeTimeQueue.pollLast();
                                } else {
                                    if (rateLimitConfig.getCallIntervalSeconds() > 0
                                            && lastOfferTime <= currentTime
                                            && ((currentTime - lastOfferTime) <= (rateLimitConfig.getCallIntervalSeconds() * 1000L))) {
                                        MspLog.e(TAG, "not_allow_invoke because of less_than_interval, "
                                                + "config = " + rateLimitConfig
                                                + ", ipcInvokeTimeQueueMapKey = " + ipcInvokeTimeQueueMapKey);
                                        return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_LESS_THAN_INTERVAL;
                                    }
                                    break;
                                }
                            }

                            // Entries are appended in call order, so expired ones sit at the front
                            // and eviction stops at the first one still inside the window.
                            while (true) {
                                if (ipcInvokeTimeQueue.isEmpty()) {
                                    break;
                                }
                                Long firstOfferTime = ipcInvokeTimeQueue.peekFirst();
                                if (firstOfferTime == null) {
                                    ipcInvokeTimeQueue.poll();
                                } else {
                                    // A 60 s window with entries 0 and 30000 at now = 60000 drops
                                    // 0 (60000 >= 60000) and keeps 30000. Future timestamps are
                                    // dropped too, so a clock set back cannot block calls. The
                                    // 1000L keeps the multiplication in long.
                                    if (((currentTime - firstOfferTime) >= (rateLimitConfig.getTimeWindowSeconds() * 1000L))
                                            || firstOfferTime > currentTime) {
                                        ipcInvokeTimeQueue.poll();
                                        updateSp = true;
                                        MspLog.d(TAG, "poll invalid record:" + firstOfferTime
                                                + ", diff = " + (currentTime - firstOfferTime)
                                                + ", currentTime = " + currentTime);
                                    } else {
                                        break;
                                    }
                                }
                            }

                            // The count is taken after eviction. Rejected calls are never
                            // recorded, so the queue size stays at most maxCalls while the config
                            // is unchanged. With maxCalls 3 and three live entries, the fourth
                            // call returns -2.
                            if (ipcInvokeTimeQueue.size() >= rateLimitConfig.getMaxCalls()) {
                                MspLog.e(TAG, "not_allow_invoke because of time_window_not_allow "
                                        + "queue = " + ipcInvokeTimeQueue
                                        + ", config = " + rateLimitConfig
                                        + ", ipcInvokeTimeQueueMapKey = " + ipcInvokeTimeQueueMapKey
                                        + ", has already call " + ipcInvokeTimeQueue.size()
                                        + " times in " + rateLimitConfig.getTimeWindowSeconds() + " seconds before");
                                return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_TIME_WINDOW_NOT_ALLOWED;
                            } else {
                                ipcInvokeTimeQueue.offer(currentTime);
                                updateSp = true;
                                MspLog.d(TAG,"offer, queue = " + ipcInvokeTimeQueue
                                        + ", ipcInvokeTimeQueueMap keys = " + ipcInvokeTimeQueueMap.keySet());
                            }

                        }
                    } finally {
                        // This runs on every return inside the try, including rejections, because
                        // eviction alone can also mark data dirty. Saves happen at most once per
                        // SAVE_TO_SP_MIN_INTERVAL (30000 ms).
                        if (updateSp && (currentTime - saveToSpTime) >= RateLimitUtil.SAVE_TO_SP_MIN_INTERVAL) {
                            MspLog.d(TAG, "saveIpcInvokeTimeQueueMapToSp");
                            saveIpcInvokeTimeQueueMapToSp();
                            updateSp = false;
                            saveToSpTime = currentTime;
                            // Cleanup is attempted after each save but does its own check, so it
                            // runs at most once per DELETE_INTERVAL.
                            deleteRemoteTimeDataFromSp();
                        }
                    }
                    return RateLimitUtil.ALLOW_INVOKE_CODE_NORMAL;
                }
                MspLog.e(TAG, "not_allow_invoke because of illegal_argument, "
                        + "config = " + rateLimitConfig
                        + ", rateLimitStrategyMapKey = " + rateLimitStrategyMapKey);
                // The interceptor does not throw for this code, so a bad config blocks nothing.
                return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT;
            }
        }
        return RateLimitUtil.ALLOW_INVOKE_CODE_NORMAL;
    }

    /**
     * 距上次清理超过 2 天时，删除保存在 sp 中最后一次调用时间已超过 2 天的数据
     */
    public void deleteRemoteTimeDataFromSp() {
        long currentTime = System.currentTimeMillis();
        // DELETE_INTERVAL is 2 × 24 × 60 × 60 × 1000 = 172800000 ms. A clear-up time of 0 (missing
        // context or a read error) always passes. The new time is stored before the async cleanup,
        // so repeated calls skip until the interval ends again.
        if ((currentTime - getClearUpTimeFromSp()) <= RateLimitUtil.DELETE_INTERVAL) {
            return;
        }
        saveClearUpTimeToSp(currentTime);
        deleteRemoteTimeDataFromSpInner();
    }

    /**
     * The instance is created when this holder class is first loaded. Class initialisation makes
     * that happen once.
     */
    public static class InstanceHolder {
        public static final RateLimitManager instance = new RateLimitManager();

        public static RateLimitManager getInstance() {
            return instance;
        }
    }

    public static RateLimitManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns null for an empty key, a missing context, a stored empty string or any error. The
     * caller then starts an empty queue.
     */
    private LinkedList<Long> getIpcInvokeTimeQueueFromSp(String ipcInvokeTimeQueueMapKey) {
        if (TextUtils.isEmpty(ipcInvokeTimeQueueMapKey)) {
            return null;
        }
        try {
            final Context context = SdkRunTime.getInstance().getContext();
            if (context == null) {
                MspLog.e(TAG, "Context is null, cannot get ipc_invoke_time_queue from sp");
                return null;
            }
            SharedPreferencesHelper sharedPreferencesHelper =
                    new SharedPreferencesHelper(context,
                            RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY),
                            Context.MODE_PRIVATE);
            String queueStr = sharedPreferencesHelper.getValue(ipcInvokeTimeQueueMapKey, "");
            return RateLimitUtil.stringToQueue(queueStr, RateLimitUtil.SEPARATOR_COMMA);
        } catch (Exception e) {
            MspLog.e(TAG, e);
            return null;
        }
    }

    private long getClearUpTimeFromSp() {
        final Context context = SdkRunTime.getInstance().getContext();
        if (context == null) {
            MspLog.e(TAG, "Context is null, cannot get clear_up_time from sp");
            return 0;
        }
        try {
            SharedPreferencesHelper sharedPreferencesHelper =
                    new SharedPreferencesHelper(context,
                            RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY),
                            Context.MODE_PRIVATE);
            return sharedPreferencesHelper.getValue(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME, 0L);
        } catch (Exception e) {
            MspLog.e(TAG, e);
            return 0;
        }
    }

    private void saveClearUpTimeToSp(long time) {
        final Context context = SdkRunTime.getInstance().getContext();
        if (context == null) {
            MspLog.e(TAG, "Context is null, cannot save clear_up_time to sp");
            return;
        }
        try {
            SharedPreferencesHelper sharedPreferencesHelper =
                    new SharedPreferencesHelper(context,
                            RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY),
                            Context.MODE_PRIVATE);
            sharedPreferencesHelper.putValue(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME, time);
            sharedPreferencesHelper.apply();
        } catch (Exception e) {
            MspLog.e(TAG, e);
        }
    }

    private void saveIpcInvokeTimeQueueMapToSp() {
        // The write runs asynchronously and serialises the map as it is when the task runs, not
        // when it was scheduled. Each queue is locked while it is converted, so it cannot change
        // mid-iteration.
        ThreadExecutor.getInstance().execute(() -> {
            try {
                final Context context = SdkRunTime.getInstance().getContext();
                if (context == null) {
                    MspLog.e(TAG, "Context is null, cannot save ipc_invoke_time_queue_map to sp");
                    return;
                }
                SharedPreferencesHelper sharedPreferencesHelper =
                        new SharedPreferencesHelper(context,
                                RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY),
                                Context.MODE_PRIVATE);
                for (Map.Entry<String, LinkedList<Long>> entry : ipcInvokeTimeQueueMap.entrySet()) {
                    String key = entry.getKey();
                    LinkedList<Long> value = entry.getValue();
                    String valueStr;
                    synchronized (value) {
                        valueStr = RateLimitUtil.queueToString(value, RateLimitUtil.SEPARATOR_COMMA);
                    }
                    sharedPreferencesHelper.putValue(key, valueStr);
                }
                sharedPreferencesHelper.apply();
            } catch (Exception e) {
                MspLog.e(TAG, e);
            }
        });
    }

    private void deleteRemoteTimeDataFromSpInner() {
        ThreadExecutor.getInstance().execute(() -> {
            try {
                final Context context = SdkRunTime.getInstance().getContext();
                if (context == null) {
                    MspLog.e(TAG, "Context is null, cannot get clear_remote_data from sp");
                    return;
                }
                SharedPreferencesHelper sharedPreferencesHelper =
                        new SharedPreferencesHelper(context,
                                RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY),
                                Context.MODE_PRIVATE);

                boolean needApply = false;

                Map<String, Object> values = sharedPreferencesHelper.getAll();
                if (values != null && !values.isEmpty()) {
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Only String values are parsed as timestamp lists.
                        if ((!TextUtils.isEmpty(key))
                                && (!key.equals(RateLimitUtil.spliceProcessNameToStr(
                                        RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME)))
                                && (value instanceof String)) {
                            LinkedList<Long> list = RateLimitUtil.stringToQueue((String) value,
                                    RateLimitUtil.SEPARATOR_COMMA);
                            if (!RateLimitUtil.isEmpty(list)) {
                                Long lastTime = list.peekLast();
                                // An entry is removed when its newest timestamp is more than
                                // DELETE_INTERVAL old. Entries with a future timestamp are kept.
                                if (lastTime != null
                                        && (System.currentTimeMillis() - lastTime) > RateLimitUtil.DELETE_INTERVAL) {
                                    sharedPreferencesHelper.removeValue(key);
                                    needApply = true;
                                }
                            }
                        }
                    }
                }

                if (needApply) {
                    sharedPreferencesHelper.apply();
                }
            } catch (Exception e) {
                MspLog.e(TAG, e);
            }
        });
    }

    /**
     * 更新指定接口的调用频率控制配置
     */
    public void updateRateLimitStrategy(Class<?> clazz, String tag, RateLimitStrategy ipcRateLimitStrategy) {
        // A null class or tag is ignored. A null strategy removes the existing one for that class
        // and tag.
        if (clazz != null && tag != null) {
            if (ipcRateLimitStrategy == null) {
                removeRateLimitStrategy(clazz, tag);
                return;
            }
            String key = RateLimitUtil.getKey(clazz, tag);
            rateLimitStrategyMap.put(key, ipcRateLimitStrategy);
            MspLog.v(TAG, "update RateLimit:" + key);
        }
    }

    /**
     * 移除指定接口的调用频率控制配置
     */
    public void removeRateLimitStrategy(Class<?> clazz, String tag) {
        if (clazz != null && tag != null) {
            String key = RateLimitUtil.getKey(clazz, tag);
            rateLimitStrategyMap.remove(key);
            MspLog.v(TAG, "remove RateLimit:" + key);
        }
    }
}
