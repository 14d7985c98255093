/*
 * Sets up two daily triggers: a repeating wake-up alarm that broadcasts to BusinessReceiver in the
 * early morning, and a periodic job for DailyTaskService with id 10001 that runs only while
 * charging with storage not low. The alarm is left alone if its PendingIntent already exists
 * unless a reset is forced. The job is rescheduled only when its built JobInfo differs from the
 * pending one. The job period comes from getTaskIntervalMillis, which test mode can shorten.
 */
package com.oplus.oss.bussiness;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.oplus.app.job.OplusJobInfo;
import com.oplus.oss.bussiness.framework.DailyTaskService;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.daemon.BusinessReceiver;
import com.oplus.oss.testmode.TestModeManager;

import java.util.Calendar;
import java.util.Random;

public class DailyWorkScheduler {

    public static Random random = new Random();

    /**
     * One day in milliseconds (86400000) normally; in test mode the shorter minimum period from
     * TestModeManager is used instead.
     */
    public static long getTaskIntervalMillis() {
        TestModeManager model = TestModeManager.getInstance();
        if (model.isEnabled()) {
            return model.getMinPeriodMillis();
        }
        return 24 * 60 * 60 * 1000L;
    }


    @SuppressLint("WrongConstant")
    public static void scheduleDailyAlarm(boolean forceReset) {
        DmpLog.info("DailyWorkScheduler", "setAlarmDaily: resetIfExist = " + forceReset);
        Context appContext = ContextUtils.getContext();
        if (appContext == null) {
            DmpLog.error("DailyWorkScheduler", "context is null, cannot set alarm");
            return;
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.oplus.dmp.action.START_ALARM");
        intent.setComponent(new ComponentName(appContext, BusinessReceiver.class));
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one, so a non-null
        // result means the alarm was set earlier.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                appContext,
                0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (alarmPendingIntent != null) {
            if (!forceReset) {
                DmpLog.info("DailyWorkScheduler", "setAlarm ignored, Alarm is already active");
                return;
            }
            // Both the PendingIntent and the alarm are cancelled before rebuilding, so the old
            // schedule cannot fire alongside the new one.
            alarmPendingIntent.cancel();
            alarmManager.cancel(alarmPendingIntent);
            DmpLog.info("DailyWorkScheduler", "setAlarm, Alarm need reset");
        }
        DmpLog.info("DailyWorkScheduler", "setAlarmDaily next.");
        alarmPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Start hour is 2 or 3 and minute 0 to 58, so the first alarm falls between 02:00 and
        // 03:58 tomorrow, with the time varying from call to call.
        int hour = 2 + random.nextInt(2);
        int minute = random.nextInt(59);
        DmpLog.info("DailyWorkScheduler", "set alarm start at hour[" + hour + "] minute[" + minute + "].");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.add(Calendar.DATE, 1);
        // Inexact repeating with a one-day interval lets the system batch this wake-up with other
        // alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 86400000L, alarmPendingIntent);
    }

    public static void scheduleDailyJob() {
        Context context = ContextUtils.getContext();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {

            long intervalMillis = getTaskIntervalMillis();
            JobInfo.Builder builder = new JobInfo.Builder(10001, new ComponentName(context.getPackageName(), DailyTaskService.class.getName()))
                    .setPeriodic(intervalMillis, JobInfo.getMinFlexMillis())
                    .setRequiresStorageNotLow(true)
                    .setRequiresCharging(true);
            // The battery-idle condition goes through a platform extension; any exception from it
            // is only logged, and the job is still built and scheduled.
            try {
                new OplusJobInfo.Builder(builder)
                        .setRequiresBattIdle(true);
            } catch (Exception e) {
                DmpLog.info("DailyWorkScheduler", "setRequiresBattIdle:" + e);
            }
            JobInfo processTaskInfo = builder.build();

            // Skipping an identical pending job keeps its current period running, since scheduling
            // again with id 10001 would replace it.
            if (processTaskInfo.equals(scheduler.getPendingJob(10001))) {
                DmpLog.info("DailyWorkScheduler", "setDailyTaskScheduler ignored, interval:" + intervalMillis);
            } else {
                DmpLog.info("DailyWorkScheduler", "setDailyTaskScheduler interval:" + intervalMillis);
                scheduler.schedule(processTaskInfo);
            }
        } else {
            DmpLog.report("DailyWorkScheduler", "setDailyTaskScheduler fail: null scheduler!");
        }
    }

}
