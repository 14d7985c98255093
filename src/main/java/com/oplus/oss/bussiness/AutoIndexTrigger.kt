/*
 * Schedules a wake-up alarm that broadcasts com.oplus.dmp.action.INIT_INDEX to BusinessReceiver,
 * and dispatches index rebuilds per resource. The setting already_repeat_count counts alarms set
 * since the last reset and caps them at 41. onNewEvent clears that counter and schedules an alarm
 * 10 minutes ahead. tryInitIndex, on an IO coroutine, either stops because keyword indexes exist
 * or dispatches rebuilds and schedules another alarm 3 hours ahead. Every setAlarm cancels the
 * pending alarm with the same request code first, so only the newest schedule stays active.
 */
package com.oplus.oss.bussiness

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.oplus.oss.IndexCheckManager
import com.oplus.oss.bussiness.framework.Dispatcher
import com.oplus.oss.common.ai.AISearchIndexDispatcher
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.daemon.BusinessReceiver
import com.oplus.oss.server.config.ExternalConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

 object AutoIndexTrigger {
    
     // 默认触发间隔 3小时
     private val DEFAULT_INNER = 3 * 60 * 60 * 1000L
     
     // 额外设置时间 10分钟
     private val ADDITIONAL_TIME = 10 * 60 * 1000L
     
     // 记录当前闹钟重复设置闹钟的 当前重复次数
     private val ALREADY_REPEAT_COUNT = "already_repeat_count"
     
     // 当前闹钟最大的重复次数
     private val REPEAT_MAX_COUNT = 41
     
     /**
      * 3 hours is 10,800,000 ms. If each alarm leads to one tryInitIndex that reschedules, 41
      * alarms span 10 minutes plus 40 × 3 h, about 120 hours.
      */
     private val TAG = "AutoIndexTrigger"
    
     // 设置默认的闹钟
     private fun scheduleDefaultAlarm() {
         setAlarm(DEFAULT_INNER)
     }
     /*
      * time 单位为 ms
      * 如果已经存在对应闹钟则先取消，再注册新的闹钟
      */
     fun setAlarm(time: Long) {
         // Defaults to 0 here; at 41 or above nothing is scheduled and the counter is left
         // unchanged.
         val repeatCount = DmpSettings.getInt(ALREADY_REPEAT_COUNT, 0)
         if (repeatCount >= REPEAT_MAX_COUNT) {
             DmpLog.info(TAG,"The number of alarms has reached the maximum limit")
             return
         }
        
         val mContext = ContextUtils.getContext()
         if(mContext == null){
            DmpLog.error(TAG,"context is null, cannot set alarm")
             return;
         }
        
        
        
         val mAlarmManager =
                 mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
         val intent = Intent("com.oplus.dmp.action.INIT_INDEX")
         intent.component = ComponentName(mContext, BusinessReceiver::class.java)
        
         // FLAG_NO_CREATE only looks up an existing PendingIntent that matches request code 1 and
         // the same action and component, and returns null if there is none.
         val pendingIntent = PendingIntent.getBroadcast(mContext, 1, intent,
                 PendingIntent.FLAG_MUTABLE
                         or PendingIntent.FLAG_NO_CREATE
                )
         if (pendingIntent != null) {
             pendingIntent.cancel()
             mAlarmManager.cancel(pendingIntent)
            
             DmpLog.info(TAG,"set AutoIndexTrigger Alarm, Alarm is already active,cancel it")
         }
        
        
         DmpLog.info(TAG,"set AutoIndexTrigger Alarm.")
         // FLAG_UPDATE_CURRENT creates the PendingIntent or refreshes its extras; a mutability
         // flag must be given on recent Android versions.
         val pendingIntent2 = PendingIntent.getBroadcast(mContext, 1, intent,
                 PendingIntent.FLAG_MUTABLE
                         or PendingIntent.FLAG_UPDATE_CURRENT
                )
         // RTC_WAKEUP uses wall-clock time and wakes the device; set() is inexact, so the system
         // may deliver it later than requested.
         mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                 System.currentTimeMillis() + time, pendingIntent2)
        
         // Incremented only after a successful scheduling, so going from 40 to 41 makes the next
         // call return early.
         DmpSettings.setInt(ALREADY_REPEAT_COUNT,
                 repeatCount + 1)
     }
    
    
     /*
      * 判断是否需要去建立索引
      */
     fun tryInitIndex(){
             // Starts an unscoped coroutine and returns at once; nothing cancels it.
             CoroutineScope(Dispatchers.IO).launch {
                 var resourceList = IndexCheckManager.getAiSearchResourceList();
                 // Defaults to 1, not 0, so a missing counter forces a rebuild. At count 1 the
                 // rebuild runs even if indexes exist; at count 2 with indexes present the chain
                 // ends without rescheduling.
                 val repeatCount = DmpSettings.getInt(ALREADY_REPEAT_COUNT, 1)
                 if (IndexCheckManager.hasKeywordIndex(resourceList) && repeatCount != 1) {
                     DmpLog.info(TAG,"all index has been finished")
                 } else {
                    DmpLog.info(TAG,"event : OTA upgrade or mobile data transfer,tryInitIndex");
                     for (r in resourceList) {
                         var resourceId = ConfigManager.getInstance().getResourceId(r);

                         // -1 means ConfigManager has no id for the resource, and it is skipped.
                         if(resourceId != -1 ) {
                             // External resource ids go to Dispatcher's initResource work with an
                             // empty bundle; all others are cleared and rebuilt through
                             // AISearchIndexDispatcher.
                             if (ExternalConfigManager.isExternalResourceId(resourceId)) {
                                 Dispatcher.getInstance().dispatchWork("initResource", r, Bundle())
                             } else {
                                 AISearchIndexDispatcher.dispatchAndReset(
                                     r,
                                     "clearAndRebuild"
                                 );

                         }

                         }

                     }
                     // Raises the counter above 1, so a later run can stop once keyword indexes
                     // exist.
                     scheduleDefaultAlarm();
                 }
             }
     }
    
     /*
      * 每次事件来临时开始触发，如果已经触发过需要清除REPEAT_COUNT， 重新等待建立索引
      */
     fun onNewEvent() {
         DmpLog.info(TAG,"tryInitIndexIfNeed")
         // The counter is cleared so that the next setAlarm reads 0 and leaves it at 1, which
         // makes tryInitIndex rebuild.
         if (DmpSettings.getInt(ALREADY_REPEAT_COUNT, 0) > 0) {
             DmpSettings.remove(ALREADY_REPEAT_COUNT)
            
             DmpLog.info(TAG,"new event coming,reset repeat count")
         }
         // 10 minutes is 600,000 ms.
         setAlarm(AutoIndexTrigger.ADDITIONAL_TIME)
     }
}
