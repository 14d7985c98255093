/*
 * Keeps a search index of calendar events in step with the device calendar provider. Each run
 * reads every event row from the provider, with its reminders and extra entries built from its
 * exdate list, and loads the list saved in scoped prefs after the last successful run. The two
 * lists are compared by event id to find new, changed and removed ids. Those ids are queried again
 * against an events URI: ids the provider still returns are reindexed through the parent's update
 * work, and the rest are deleted from the index. The current list is saved back only when that
 * step succeeds, so a failed run is compared against the old snapshot again next time.
 */
package com.oplus.oss.bussiness.calendar.work;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import androidx.work.WorkerParameters;

import com.google.gson.reflect.TypeToken;
import com.oplus.oss.bussiness.calendar.CalendarEvent;
import com.oplus.oss.bussiness.calendar.EventReminder;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory;
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.dynamicpermission.utils.PermissionUtil;
import com.oplus.oss.enginecore.exception.ExternalCommException;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.TableAdapter;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarOneTimeWorker extends TextProcessAbstractWork {
    private static final long ALL_DAY = 1L;
    private static final long NO_TIME = 0;
    /**
     * Fallback event length added to dtstart when an event row has neither a usable dtend nor a
     * duration.
     */
    private static final long ONE_HOUR = 3600000; // 1小时的毫秒数

    public CalendarOneTimeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static final String TAG = "CalendarOneTimeWorker";
    private static final String ORIGIN_DATA_COUNT_ALL = "CALENDARALL";
    private static final String ORIGIN_DATA_COUNT = "CALENDAR";
    private static final String VALID_DMP_COUNT = "VALID";
    private static final String INVALID_DMP_COUNT = "INVALID";
    private static final String KEY_CALENDAR_EVENTS = "calendar_events";
    /**
     * Value of the provider's deleted column, read as a string, that marks a row to skip.
     */
    private static final String STATUS_ONE = "1";
    private static final String STATUS_TWO = "2";
    /**
     * Fixed URI that full-query work uses to check ids again; onChange work uses the URI passed in
     * its extras instead.
     */
    private static final String URI_CALENDAR_EVENTS = "content://com.android.calendar/events";

    /**
     * Columns read for each event; most are fetched through getColumnIndexOrThrow, so a missing
     * column fails the whole load, while original_id, allDay, eventStatus, deleted and exdate use
     * plain getColumnIndex.
     */
    private static final String[] EVENT_PROJECTION = new String[]{"_id", "title", "dtstart", "dtend",
            "original_id", "description", "eventTimezone", "eventLocation",
            "rrule", "calendar_displayName", "duration", "allDay", "eventStatus", "deleted", "exdate"};

    /**
     * Pairs the list just read from the provider with the list restored from prefs, so both sides
     * of the comparison come from the same run.
     */
    public static class EventSnapshot {
        public List<CalendarEvent> currentEvents;
        public List<CalendarEvent> previousEvents;

        public EventSnapshot(List<CalendarEvent> current, List<CalendarEvent> previous) {
            this.currentEvents = current;
            this.previousEvents = previous;
        }

        /**
         * Appends ids as strings to the caller's lists without clearing them. A current id absent
         * from the previous map is new, a present one whose event is not equal to the previous
         * event is updated, and a previous id absent from the current map is deleted. Example:
         * previous {1, 2}, current {2', 3} with 2' not equal to 2 gives new [3], update [2],
         * delete [1] and returns true. If a list holds the same id twice, the later entry wins in
         * the map lookups.
         */
        public boolean collectChanges(List<String> newIdList, List<String> updateIdList, List<String> deleteIdList) {
            boolean hasChanges = false;

            // Create maps for efficient lookup
            Map<Long, CalendarEvent> currentEventMap = new HashMap<>();
            for (CalendarEvent event : currentEvents) {
                currentEventMap.put(event.getEventId(), event);
            }

            Map<Long, CalendarEvent> previousEventMap = new HashMap<>();
            for (CalendarEvent event : previousEvents) {
                previousEventMap.put(event.getEventId(), event);
            }

            // Check for new and modified events
            for (CalendarEvent currentEvent : currentEvents) {
                CalendarEvent previousEvent = previousEventMap.get(currentEvent.getEventId());
                if (previousEvent == null) {
                    newIdList.add(String.valueOf(currentEvent.getEventId()));
                    hasChanges = true;
                } else if (!currentEvent.equals(previousEvent)) {
                    updateIdList.add(String.valueOf(currentEvent.getEventId()));
                    hasChanges = true;
                }
            }
            // Check for deleted events
            for (CalendarEvent previousEvent : previousEvents) {
                if (!currentEventMap.containsKey(previousEvent.getEventId())) {
                    deleteIdList.add(String.valueOf(previousEvent.getEventId()));
                    hasChanges = true;
                }
            }
            return hasChanges;
        }
    }


    /**
     * Returns null only when the provider read fails, so callers stop with false before touching
     * the index or the saved snapshot. A missing pref defaults to "[]", which makes every current
     * event count as new on the first run.
     */
    private EventSnapshot loadCurrentAndPreviousEvents() {
        List<CalendarEvent> currentEvents = loadCurrentEventsWithRemindTime();
        if (currentEvents == null) {
            return null;
        }
        DmpLog.debug(TAG, "Current events size: " + currentEvents.size());

        List<CalendarEvent> previousEvents;
        String eventsJson = new ScopedPrefs(ConfigManager.getInstance().getResourceId("calendar")).getString(KEY_CALENDAR_EVENTS, "[]");
        previousEvents = (List<CalendarEvent>) GsonHelper.fromJsonType(eventsJson, new TypeToken<List<CalendarEvent>>() {
        }.getType());
        // Falls back to an empty list when the saved JSON does not parse into a list.
        if (previousEvents == null) {
            previousEvents = new ArrayList<>();
        }
        DmpLog.debug(TAG, "Previous events size: " + previousEvents.size());

        return new EventSnapshot(currentEvents, previousEvents);
    }

    @SuppressLint("Range")
    private List<CalendarEvent> loadCurrentEventsWithRemindTime() {
        List<CalendarEvent> mList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = ContextUtils.getContext().getContentResolver().query(
                    Events.CONTENT_URI,
                    EVENT_PROJECTION,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // 安全地获取每个字段
                    long eventId = cursor.getLong(getColumnIndexOrThrow(cursor, Events._ID));
                    String originalId = cursor.getString(cursor.getColumnIndex(Events.ORIGINAL_ID));
                    String title = cursor.getString(getColumnIndexOrThrow(cursor, Events.TITLE));
                    long startTime = cursor.getLong(getColumnIndexOrThrow(cursor, Events.DTSTART));
                    long dtend = cursor.getLong(getColumnIndexOrThrow(cursor, Events.DTEND));
                    String description = cursor.getString(getColumnIndexOrThrow(cursor, Events.DESCRIPTION));
                    String eventTimezone = cursor.getString(getColumnIndexOrThrow(cursor, Events.EVENT_TIMEZONE));
                    String eventLocation = cursor.getString(getColumnIndexOrThrow(cursor, Events.EVENT_LOCATION));
                    String rrule = cursor.getString(getColumnIndexOrThrow(cursor, Events.RRULE));
                    String calendarDisplayName = cursor.getString(getColumnIndexOrThrow(cursor, Events.CALENDAR_DISPLAY_NAME));
                    String duration = cursor.getString(getColumnIndexOrThrow(cursor, Events.DURATION));
                    int allDay = cursor.getInt(cursor.getColumnIndex(Events.ALL_DAY));
                    int eventStatus = cursor.getInt(cursor.getColumnIndex(Events.STATUS));
                    String deleted = cursor.getString(cursor.getColumnIndex(Events.DELETED));
                    String exdate = cursor.getString(cursor.getColumnIndex(Events.EXDATE));
                    // Inside a do-while, continue jumps to the loop condition, so moveToNext still
                    // runs and the deleted row is simply left out of the list.
                    if (STATUS_ONE.equals(deleted)) {
                        continue;
                    }

                    // 根据新的规则计算endTime
                    long endTime;
                    // A non-null duration always wins, even when dtend is set; dtend is used only
                    // when it is nonzero and duration is null; otherwise one hour is added.
                    // Example: dtstart 1,000,000 with dtend 0 and no duration gives 4,600,000.
                    if (dtend != 0 || duration != null) {
                        if (dtend != 0 && duration == null) {
                            // 如果dtend不为0且duration为空，使用dtend
                            endTime = dtend;
                        } else if (duration != null) {
                            // 如果duration不为空，使用duration计算
                            endTime = TimeUtils.addIsoDuration(startTime, duration);
                        } else {
                            // 默认情况：startTime + 1小时
                            endTime = startTime + ONE_HOUR;
                        }
                    } else {
                        // 如果dtend为0且duration为空，使用默认值：startTime + 1小时
                        endTime = startTime + ONE_HOUR;
                    }

                    // 查询并设置 remindTime
                    List<EventReminder> remindTime = loadRemindTimeForEvent(eventId);

                    CalendarEvent calendarEvent = new CalendarEvent.CalendarEventBuilder(eventId, originalId, title, startTime, endTime)
                            .setDetailsValues(description, eventTimezone, eventLocation, rrule, calendarDisplayName, allDay, exdate)
                            .setReminders(remindTime)
                            .build();

                    mList.add(calendarEvent);
                    // Extra entries are built only for a non-empty exdate on rows whose status is
                    // not 2, which is CalendarContract's STATUS_CANCELED value.
                    if (!TextUtils.isEmpty(exdate)) {
                        if (eventStatus != 2) {
                            List<CalendarEvent> deletedEvents = buildDeletedEvents(calendarEvent, exdate, duration);
                            mList.addAll(deletedEvents);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On any failure null is returned, so a partial list is never compared with the saved
            // snapshot.
            DmpLog.errorWithThrowable(TAG, "Error loading calendar events", e);
            return null;
        } finally {
            // Closes the cursor on every path, including the early null return from the catch
            // block.
            if (cursor != null) {
                cursor.close();
            }
        }
        return mList;
    }

    /**
     * Builds one copy of the event for each comma-separated exdate value. Each copy starts at the
     * parsed ISO 8601 time, ends at that time plus the series duration, and records the series id
     * as its owner.
     */
    private List<CalendarEvent> buildDeletedEvents(CalendarEvent calendarEvent, String exdate, String duration) {
        List<CalendarEvent> deleteList = new ArrayList<>();
        String[] exdateArray = exdate.split(",");
        for (String date : exdateArray) {
            long deleteTime = TimeUtils.parseIso8601ToMillis(date);
            long endDeleteTime = TimeUtils.addIsoDuration(deleteTime, duration);
            CalendarEvent deleteEvent = calendarEvent.clone();
            // Each derived id is the hash of the series id followed by the millisecond time, so
            // the same exclusion gets the same id on every run and the snapshot comparison matches
            // it. Example: series 42 at 5000 ms hashes the string "425000".
            int newEventId = (deleteEvent.getEventId() + String.valueOf(deleteTime)).hashCode();
            deleteEvent.setStartTime(deleteTime);
            deleteEvent.setEndTime(endDeleteTime);
            // The owner must be set from the old id before setEventId overwrites it.
            deleteEvent.setOwner(String.valueOf(deleteEvent.getEventId()));
            deleteEvent.setEventId(newEventId);
            deleteList.add(deleteEvent);
        }
        return deleteList;
    }

    /**
     * Returns the reminders for one event, grouping the minutes values by reminder _ID and joining
     * each group with commas, so [10, 30] becomes "10,30". A failure is only logged and returns
     * whatever was collected, so reminder errors never abort the event load.
     */
    private List<EventReminder> loadRemindTimeForEvent(long eventId) {
        List<EventReminder> remindTime = new ArrayList<>();
        Cursor reminderCursor = null;
        try {
            String[] reminderProjection = new String[]{
                    Reminders._ID,
                    Reminders.MINUTES,
                    Reminders.METHOD
            };
            String selection = Reminders.EVENT_ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(eventId)};

            reminderCursor = ContextUtils.getContext().getContentResolver().query(
                    Reminders.CONTENT_URI,
                    reminderProjection,
                    selection,
                    selectionArgs,
                    null);

            Map<Long, List<Integer>> remindersMap = new HashMap<>();
            if (reminderCursor != null && reminderCursor.moveToFirst()) {
                do {
                    long reminderId = reminderCursor.getLong(getColumnIndexOrThrow(reminderCursor, Reminders._ID));
                    int minutes = reminderCursor.getInt(getColumnIndexOrThrow(reminderCursor, Reminders.MINUTES));

                    remindersMap.computeIfAbsent(reminderId, k -> new ArrayList<>()).add(minutes);
                } while (reminderCursor.moveToNext());

                // Convert the map to a list of EventReminder
                for (Map.Entry<Long, List<Integer>> entry : remindersMap.entrySet()) {
                    long reminderId = entry.getKey();
                    String minutesStr = entry.getValue()
                            .stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(","));

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("event_id", eventId);
                        jsonObject.put("minutes", minutesStr);
                    } catch (JSONException e) {
                        DmpLog.error(TAG, "Error creating JSON object: " + e.getMessage());
                    }

                    remindTime.add(new EventReminder(reminderId, minutesStr));
                }
            }

        } catch (Exception e) {
            DmpLog.error(TAG, "Error loading remindTime for event " + eventId + ": " + e.getMessage());
        } finally {
            if (reminderCursor != null) {
                reminderCursor.close();
            }
        }
        return remindTime;
    }

    /**
     * Serialises the full list under the same scope and key that loadCurrentAndPreviousEvents
     * reads, replacing the previous snapshot.
     */
    private void saveCalendarEventsToDbPrefs(List<CalendarEvent> events) {
        new ScopedPrefs(ConfigManager.getInstance().getResourceId("calendar")).putValue(KEY_CALENDAR_EVENTS, GsonHelper.toJson(events));
        DmpLog.info(TAG, "Saved calendar events to dbPrefs, size = " + events.size());
    }

    /**
     * Turns getColumnIndex's -1 into an exception, which the enclosing catch turns into a null
     * result instead of reading a wrong column.
     */
    private int getColumnIndexOrThrow(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index == -1) {
            throw new IllegalArgumentException("Column '" + columnName + "' not found in cursor");
        }
        return index;
    }

    /**
     * Compares the provider with the saved snapshot and rechecks the changed ids against the fixed
     * events URI. When nothing changed it returns true without touching the index or prefs.
     */
    @Override
    public boolean doFullQueryWork() {
        boolean isSuccess;
        ArrayList<String> idList = new ArrayList<>();

        EventSnapshot snapshot = loadCurrentAndPreviousEvents();
        if (snapshot == null) {
            return false;
        }
        List<String> newIdList = new ArrayList<>();
        List<String> updateIdList = new ArrayList<>();
        List<String> deleteIdList = new ArrayList<>();
        boolean hasChanges = snapshot.collectChanges(newIdList, updateIdList, deleteIdList);
        if (!hasChanges) {
            DmpLog.debug(TAG, "Synchronization is completed and the data is consistent");
            return true;
        } else {
            // Concatenates new, updated and deleted ids in that order. hasChanges is true here, so
            // the list is never empty.
            updateIdList(idList, newIdList, updateIdList, deleteIdList);
            DmpLog.debug(TAG, "need change idList:" + idList);
        }
        isSuccess = handleCursorResult(URI_CALENDAR_EVENTS, idList.toArray(new String[0]));
        // 保存最新事件到dbPrefs
        if (isSuccess) {
            saveCalendarEventsToDbPrefs(snapshot.currentEvents);
        }
        return isSuccess;
    }

    @Override
    public boolean doInitWork() {
        // For any init status other than 0 or 3 the index is rebuilt; for those two values nothing
        // is done and true is returned.
        int indexInitStatus = IndexStatusManager.getInstance().getInitStatus(mResource);
        if (indexInitStatus != 0 && indexInitStatus != 3) {
            if (!PermissionUtil.isFullPermissionGranted(ContextUtils.getContext(), mResource)) {
                DmpLog.warn(TAG, mResource + " permission not granted");
                // Returns true without doing anything when permission is missing.
                return true;
            }
            DatabaseManager mDatabaseManager = DatabaseManager.getInstance();
            // The clear and the rebuild share one transaction. Each early return skips
            // markTransactionSuccessful, so the finally block ends the transaction without marking
            // it successful.
            mDatabaseManager.beginTransaction(mResourceId);
            try {
                //清空数据库
                if (!IndexWriter.clearIndex(mResourceId)) {
                    DmpLog.error(TAG, "doInitWork clear failed");
                    return false;
                }
                if (!super.doInitWork()) {
                    DmpLog.error(TAG, "doInitWork failed");
                    return false;
                }
                // Seeds the snapshot so that later diffs start from the rebuilt state. A failed or
                // empty load leaves the pref untouched, so every event then counts as new on the
                // next diff.
                List<CalendarEvent> currentEvents = loadCurrentEventsWithRemindTime();
                if (currentEvents != null && !currentEvents.isEmpty()) {
                    saveCalendarEventsToDbPrefs(currentEvents);
                }
                mDatabaseManager.markTransactionSuccessful(mResourceId);
            } finally {
                mDatabaseManager.endTransaction(mResourceId);
            }
            return true;
        } else {
            DmpLog.warn(TAG, "calendar indexInitStatus is " + indexInitStatus + ", init return");
            return true;
        }
    }

    /**
     * Asks the provider which of the given ids still exist. With none left, all ids are deleted
     * from the index; with all present, all are updated; otherwise the rows returned become
     * updates and the rest become deletes. Example: ids [5, 7, 9] with rows 5 and 9 returned gives
     * update [5, 9] and delete {7}. A null cursor returns true, and any exception is rethrown as
     * ExternalCommException with code 16001.
     */
    private boolean handleCursorResult(String uri, String[] idList) {
        String[] PROJECTION = new String[]{BaseColumns._ID};
        String selection = getEventSelection(idList.length);
        ContentResolver resolver = ContextUtils.getContext().getContentResolver();
        try (Cursor cursor = resolver.query(Uri.parse(uri), PROJECTION, selection, idList, null)) {
            if (cursor != null) {
                int count = cursor.getCount();
                DmpLog.debug(TAG, "count:" + count);
                if (count == 0) {
                    return delete(idList);
                } else {
                    // find out the ids that cursor exist and cursor not
                    if (idList.length == count) {
                        return update(idList);
                    } else {
                        List<String> updateList = new ArrayList<>();
                        Set<String> deleteList = new HashSet<>(Arrays.asList(idList));
                        for (int i = 0; i < count; i++) {
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            // Reads the id as an int and converts it to a string so it matches and
                            // removes the entry in the delete set.
                            int id = cursor.getInt(0);
                            String str = String.valueOf(id);
                            updateList.add(str);
                            deleteList.remove(str);
                        }
                        // Deletes run first; because of the && operator, updates are skipped when
                        // the delete fails.
                        boolean isSuccess = delete(deleteList.toArray(new String[0]));
                        return isSuccess && update(updateList.toArray(new String[0]));
                    }
                }
            }
        } catch (Exception e) {
            String erroeMsg = "external comm onChange failed, resource: " + mResource;
            throw new ExternalCommException(erroeMsg, e, 16001);
        }
        return true;
    }

    /**
     * Removes index entries whose identification matches the given id strings.
     */
    private boolean delete(String[] deletedId) {
        IndexWriter indexWriter = new IndexWriter(mResourceId);
        return indexWriter.deleteByIdentifications(deletedId);
    }

    /**
     * Replaces mExtras with query args restricted to these ids and then calls doUpdateWork. In
     * onChange work this overwrites the extras that carried the URI.
     */
    private boolean update(String[] idList) {
        String selection = getEventSelection(idList.length);
        mExtras = ProviderUtils.createQueryArgs(selection, idList, null);
        return doUpdateWork();
    }

    /**
     * Builds an IN clause with one placeholder per id, matching the selection arguments passed
     * alongside it.
     */
    private String getEventSelection(int idListLength) {
        return BaseColumns._ID + " IN(" + TableAdapter.buildPlaceholders(idListLength) + ")";
    }

    /**
     * Runs the same full comparison as doFullQueryWork, but checks ids against the URI from the
     * extras. The whole calendar is compared, not only the changed row.
     */
    @Override
    public boolean doOnChangeWork() {
        DmpLog.debug(TAG, "onChange method:" + mMethod + ", resource:" + mResource + ", extra:" + mExtras);
        BuriedManager.getInstance().addWorkStatus(getId(), "doing");
        // Missing extras or an empty URI are recorded as work status and return true rather than
        // false.
        if (mExtras == null) {
            DmpLog.error(TAG, "onChange null");
            BuriedManager.getInstance().addWorkStatus(getId(), "null extra");
            return true;
        }
        String uri = mExtras.getString("uri");
        if (TextUtils.isEmpty(uri)) {
            DmpLog.error(TAG, "onChange empty uri:" + uri);
            BuriedManager.getInstance().addWorkStatus(getId(), "empty uri");
            return true;
        }
        ArrayList<String> idList = new ArrayList<>();

        EventSnapshot snapshot = loadCurrentAndPreviousEvents();
        if (snapshot == null) {
            return false;
        }
        List<String> newIdList = new ArrayList<>();
        List<String> updateIdList = new ArrayList<>();
        List<String> deleteIdList = new ArrayList<>();
        boolean hasChanges = snapshot.collectChanges(newIdList, updateIdList, deleteIdList);
        if (!hasChanges) {
            DmpLog.debug(TAG, "No changes detected, idList will not be modified.");
            return true;
        } else {
            updateIdList(idList, newIdList, updateIdList, deleteIdList);
            DmpLog.debug(TAG, "onChange idList:" + idList);
        }
        boolean isSuccess = handleCursorResult(uri, idList.toArray(new String[0]));
        // 保存最新事件到dbPrefs
        if (isSuccess) {
            saveCalendarEventsToDbPrefs(snapshot.currentEvents);
        }
        return isSuccess;

    }

    /**
     * Clears the target first, so the caller's list holds only this run's ids.
     */
    private void updateIdList(ArrayList<String> idList, List<String> newIdList, List<String> updateIdList, List<String> deleteIdList) {
        idList.clear();
        idList.addAll(newIdList);
        idList.addAll(updateIdList);
        idList.addAll(deleteIdList);
    }

    @Override
    public void doStatistics(JSONObject statObj) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        try {
            int[] counts = DataCollectorFactory.getDataCollector(mResource).getDataCount();
            int originDataCount = counts[0];

            statObj.put(ORIGIN_DATA_COUNT_ALL, originDataCount);
            statObj.put(ORIGIN_DATA_COUNT, counts[1]);
            statObj.put(VALID_DMP_COUNT, databaseManager.getCountExcluding(mResourceId, true));
            statObj.put(INVALID_DMP_COUNT, databaseManager.getCountExcluding(mResourceId, false));
        } catch (JSONException e) {
            DmpLog.error(TAG, "doStatistics failed, JSONException : " + e.getMessage());
        }
    }

}
