/*
 * Rate limiter that first asks a chained limiter, then lets each error code upload at most twice
 * per period, with the period chosen from the event level. Per-code counts and period start times
 * are kept in OptionPrefs inside a transaction. setLimit must be called before isAllowed, since
 * isAllowed reads the code and period it stores.
 */
package com.oplus.oss.common.eventtrack;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.prefs.OptionPrefs;

public class ErrorCodeBuriedLimit implements IBuriedLimit{
    public final OptionPrefs prefsStore;

    public IBuriedLimit nextLimit;
    public int errorCode;

    /**
     * Holds the level passed to setLimit; getPeriodSeconds maps it to seconds.
     */
    public int periodType;

    public int currentCount;

    public ErrorCodeBuriedLimit(IBuriedLimit nextLimit, OptionPrefs prefsStore) {
        this.nextLimit = nextLimit;
        this.prefsStore = prefsStore;
    }

    @Override
    public synchronized boolean isAllowed() {
        boolean isAllowed = false;

        boolean nextIsAllowed = false;
        try {
            if (nextLimit == null || nextLimit.isAllowed()) {
                nextIsAllowed = true;
            } else {
                DmpLog.debug("ErrorCodeBuriedLimit", "total buried is limit");
                return false;
            }
            // The transaction is opened only after the next limiter allows, matching the guarded
            // endTransaction in finally.
            prefsStore.beginTransaction();
            String countKey = "ErrorCode_" + errorCode + "_count";
            String timeKey = "ErrorCode_" + errorCode + "_time";
            long lastTime = prefsStore.getLong(timeKey, 0);
            long currentTime = System.currentTimeMillis() / 1000;
            int count = 0;
            // A new period starts once more than the period has elapsed: the timestamp is reset
            // and counting restarts from 0. With period 0, any elapsed full second resets.
            if (currentTime - lastTime > getPeriodSeconds()) {
                prefsStore.putLong(timeKey, currentTime);
            } else {
                count = prefsStore.getInt(countKey, 0);
            }
            isAllowed = count < getMaxCount();
            // The count is stored even when denied. Example at level 1: the first two calls in a
            // day see counts 0 and 1 and pass; the third sees 2 and is refused.
            prefsStore.putInt(countKey, count + 1);
            currentCount = count + 1;
            prefsStore.setTransactionSuccessful();
            return isAllowed;
        } catch (Exception e) {
            DmpLog.error("ErrorCodeBuriedLimit", "isUploadBuried exception:"+e.getMessage());
        } finally {
            // 事务只在已开启（下一级限制放行）时结束
            if (nextLimit == null || nextIsAllowed) {
                prefsStore.endTransaction();
            }
        }
        return isAllowed;
    }

    @Override
    public void setLimit(int level, int errorCode) {
        this.periodType = level;
        this.errorCode = errorCode;
    }

    public int getMaxCount() {
        return 2;
    }

    @Override
    public int count() {
        return currentCount;
    }

    public int getPeriodSeconds() {
        switch(periodType) {
            // 日：单位秒(86400)
            case 1:
                return 86400;
            // 两日：单位秒（172800）
            case 2:
                return 172800;
            // 三日：单位秒（259200）
            case 3:
                return 259200;
            // 周：单位秒（604800）
            case 7:
                return 604800;
            // 两周：单位秒（1209600）
            case 14:
                return 1209600;
            // 轮次，不作限制
            case -1:
                return 0;
        }
        // 月：单位秒（2592000）
        return 2592000;
    }
}
