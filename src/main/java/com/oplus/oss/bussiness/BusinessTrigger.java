package com.oplus.oss.bussiness;

import com.oplus.oss.daemon.BusinessHandler;

/**
 * Runs the daily work now: reschedules the daily job (its period follows test mode) and posts the
 * daily index message (dailyTask, then rearrange) to the business handler.
 */
public class BusinessTrigger {
    public static void trigger() {
        DailyWorkScheduler.scheduleDailyJob();
        BusinessHandler.getInstance().sendEmptyMessage(2);
    }
}
