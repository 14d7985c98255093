/*
 * Reads calendar events from the calendar provider, turns each into a JSON record and adds
 * reminder minutes for the same range of event ids. collectOnReadData runs queryCalendarEvents
 * first. That method reads the event cursor, skips soft-deleted rows, works out end times, and
 * turns each excluded date of a recurring event into a cancelled copy. Once the cursor is done it
 * relabels display names from mutators and extended properties and drops events whose calendar
 * owner looks like a holiday calendar. createQueryArgs then takes the smallest and largest value
 * of the resulting key array, and collectReminderData queries reminders in that range and merges
 * them in. collectOnDiff separately marks a data set as all new or all changed, based on the
 * configured diff mode and the work name.
 */
package com.oplus.oss.bussiness.calendar.datacollector;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache;
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord;
import com.oplus.oss.common.utils.ProviderUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor fills the two lookup tables once, and queryCalendarEvents only reads them
 * afterwards.
 */
public class CalendarDataCollector extends AbstractDataCollector {
    private final static String TAG = "CalendarDataCollector";
    // status given to the generated events of deleted recurrence instances
    public final static int CALENDER_EVENT_STATUS_CANCEL = 2;
    private final static String OPPO_CALENDAR_TYPE_BIRTHDAY = "oplus_new_birthday_default_calendar";
    private final static String OPPO_CALENDAR_TYPE_COUNTDOWN = "oplus_countdown_default_calendar";
    private final static String OPPO_CALENDAR_TYPE_ANNIVERSARY = "oplus_anniversary_default_calendar";
    private final static String OPPO_CALENDAR_TYPE_DEFAULT = "local account";
    /**
     * Display names accepted as they are for events whose mutators equal
     * OPPO_CALENDAR_MUTATORS_EXPORT; any other name on such an event is replaced by
     * OPPO_CALENDAR_TYPE_DEFAULT.
     */
    private final Set<String> mOppoCalendarTypes = new HashSet<>();

    private final static String OPPO_CALENDAR_MUTATORS_EXPORT = "com.oplus.calendar";
    private final static String EVENT_PROPERTY_KEY = "shared:calendarProviderEventType";
    private final static String EVENT_PROPERTY_DEFAULT = "DEFAULT_EVENT";
    private final static String EVENT_PROPERTY_BIRTHDAY = "BIRTHDAY";
    /**
     * Maps the value of the EVENT_PROPERTY_KEY extended property to a display name; only the
     * DEFAULT_EVENT and BIRTHDAY values are mapped, and any other value leaves the name unchanged.
     */
    private final Map<String, String> mGoogleCalendarTypes = new HashMap<>();

    /**
     * Bundle keys written by createQueryArgs and read by collectReminderData; both bounds are
     * stored as longs.
     */
    private final static String QUERY_ARG_FROM_ID = "from_id";
    private final static String QUERY_ARG_END_ID = "end_id";
    private static final int SOFT_DELETED = 1;
    private static final long ALL_DAY = 1;
    /**
     * Fallback length in milliseconds for an event that has neither a duration nor a non-zero end
     * time.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;
    /**
     * A DTEND of zero is treated as no end time at all.
     */
    private static final long NO_TIME = 0L;

    /**
     * holiday type.
     */
    private final static String GOOGLE_CALENDAR_TYPE_HOLIDAY_MATCHER = "#holiday@group.v.calendar.google.com";

    public CalendarDataCollector(int resource) {
        super(resource);

        mOppoCalendarTypes.add(OPPO_CALENDAR_TYPE_DEFAULT);
        mOppoCalendarTypes.add(OPPO_CALENDAR_TYPE_BIRTHDAY);
        mOppoCalendarTypes.add(OPPO_CALENDAR_TYPE_COUNTDOWN);
        mOppoCalendarTypes.add(OPPO_CALENDAR_TYPE_ANNIVERSARY);

        mGoogleCalendarTypes.put(EVENT_PROPERTY_DEFAULT, OPPO_CALENDAR_TYPE_DEFAULT);
        mGoogleCalendarTypes.put(EVENT_PROPERTY_BIRTHDAY, OPPO_CALENDAR_TYPE_BIRTHDAY);
    }

    /**
     * For each comma-separated excluded date, makes a copy of the event that starts at that date,
     * lasts one duration, is marked cancelled and has no recurrence rule. The copy's id is the
     * hash of the parent id text followed by the start millis, so the same parent and date give
     * the same id on every run. A JSONException is rethrown unchecked, which aborts the whole list
     * for this event.
     */
    private List<JSONObject> buildDeletedEvents(JSONObject exportCalendarEvent, String exDate, String duration){
        List<JSONObject> resultEventList = new ArrayList<>();
        String[] exDateList = exDate.split(",");
        int calendarId = exportCalendarEvent.optInt(CalendarContract.Events._ID);
        for (String s : exDateList) {
            long deletedStartDate = TimeUtils.parseIso8601ToMillis(s);
            try {
                long endDate = TimeUtils.addIsoDuration(deletedStartDate, duration);
                // Copying through toString gives a separate object, so changing the copy leaves
                // the parent event as it was.
                JSONObject subEvent = new JSONObject(exportCalendarEvent.toString());
                // Example: parent id 42 and start 1700000000000 give the hashCode of the string
                // "421700000000000".
                subEvent.put(CalendarContract.Events._ID, (calendarId + String.valueOf(deletedStartDate)).hashCode());
                subEvent.put(CalendarContract.Events.STATUS, CALENDER_EVENT_STATUS_CANCEL);
                subEvent.put("original_id", calendarId);// event original ID.
                subEvent.put(CalendarContract.Events.DTSTART, deletedStartDate);
                subEvent.put(CalendarContract.Events.DTEND, endDate);
                subEvent.put(CalendarContract.Events.LAST_DATE, endDate);
                subEvent.put(CalendarContract.Events.RRULE, "");// must not have rule!
                resultEventList.add(subEvent);
            } catch (JSONException exception) {
                // This exception is caught by the caller, which logs it and drops the sub events
                // of this event only.
                throw new RuntimeException(exception);
            }
        }
        return resultEventList;
    }

    @Override
    public void collectOnDiff(DataSet currentData) {
        // A null or empty set returns with nothing marked.
        if (currentData == null || currentData.isEmpty()) {
            DmpLog.warn(TAG, "collectOnDiff no data:" + currentData);
            return;
        }
        // The "add" diff mode marks every key as new whatever the work name. Otherwise add and
        // init work mark every key new, update, onChange and fullQuery work mark every key
        // changed, and any other work name leaves the set unmarked.
        String diffMode = ConfigManager.getInstance().getWorkConfig(mResourceId).getDiffMode();
        DmpLog.debug(TAG, "collectOnDiff resource:" + mResource + ", diff:" + diffMode + ", work:" + mWorkName);
        if ("add".equals(diffMode)) {//全量携带，都采集
            currentData.markAllNew(currentData.getKeyArray());
            return;
        }
        switch (mWorkName) {
            case "addWork":
            case "initWork":
                currentData.markAllNew(currentData.getKeyArray());
                break;
            case "updateWork":
            case "onChangeWork":
            case "fullQueryWork":
                currentData.markAllChanged(currentData.getKeyArray());
                break;
            default:
                DmpLog.info(TAG, "collectOnDiff ignore");
                break;
        }
    }

    @Override
    public DataSet collectOnReadData() {
        // The events must be queried first, because the reminder id range comes from the keys of
        // this set.
        DataSet<ResourceRecord> dataCache = queryCalendarEvents();
        Bundle queryArgs = createQueryArgs(dataCache);
        // Null means the event set gave no ids; the reminder query is then skipped and the events
        // are returned alone.
        if (queryArgs != null) {
            // The first extra URI is queried as the reminders table, so the extra URI list must
            // not be empty here.
            DataSet reminderDataCache = collectReminderData(mQueryRequest.getExtraUriList().get(0), queryArgs);
            dataCache.merge(reminderDataCache);
        }
        return dataCache;
    }

    @SuppressLint("Range")
    private DataSet queryCalendarEvents() {
        DataSet<ResourceRecord> dataCache = new GeneralDataCache(mResourceId, mWorkName);
        // Keyed by event id so the generated cancelled events sit in the same map as the real
        // ones.
        Map<Integer, JSONObject> rawEventMap = new HashMap<>();

        Map<Long, String> allCalendarOwners;
        Map<Integer, String> allCalendarEventProperties;

        // If the query or any JSON put throws, reading stops and the error is logged. Events
        // already in rawEventMap are still processed, but sub events gathered in this pass are
        // lost, because they are only added at the end of this block.
        try (Cursor cursor = ProviderUtils.query(mQueryRequest.getBaseUri(), mQueryRequest.getProjection(), mQueryRequest.buildQueryArgs())) {
            List<JSONObject> subEventList = new ArrayList<>();
            while (cursor.moveToNext()) {
                int eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID));
                String duration = cursor.getString(cursor.getColumnIndex("duration"));
                int isAllDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY));
                long startTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                long endTime = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
                int isEventDeleted = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.DELETED));
                // Soft-deleted rows are skipped before any other column is used.
                if (SOFT_DELETED == isEventDeleted) {
                    continue;
                }
                // A duration, when present, wins over DTEND. Without one, a zero DTEND becomes
                // start plus one hour: start 1000000 gives end 4600000. A row whose duration
                // cannot be parsed is dropped.
                if (NO_TIME == endTime || duration != null) {
                    // 根据duration计算endTime
                    if (duration != null) {
                        try {
                            endTime = TimeUtils.addIsoDuration(startTime, duration);
                        } catch (Exception e) {
                            DmpLog.error(TAG, "Error parsing event duration, id:" + eventId + ", " + e.getMessage());
                            continue;
                        }
                    } else {
                        endTime = startTime + ONE_HOUR;
                    }
                }
                // Read as the account name here; the relabeling pass after the cursor loop may
                // replace it.
                String accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_DISPLAY_NAME));
                JSONObject rawCalendarEvent = new JSONObject();
                rawCalendarEvent.put(CalendarContract.Events._ID, eventId);
                rawCalendarEvent.put(CalendarContract.Events.CALENDAR_ID, cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
                rawCalendarEvent.put(CalendarContract.Events.TITLE, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
                rawCalendarEvent.put(CalendarContract.Events.DTSTART, startTime);
                rawCalendarEvent.put(CalendarContract.Events.DTEND, endTime);
                rawCalendarEvent.put(CalendarContract.Events.DESCRIPTION, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
                rawCalendarEvent.put(CalendarContract.Events.EVENT_TIMEZONE, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));
                rawCalendarEvent.put(CalendarContract.Events.EVENT_LOCATION, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
                String rrule = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE));
                rawCalendarEvent.put(CalendarContract.Events.RRULE, rrule);
                rawCalendarEvent.put(CalendarContract.Events.CALENDAR_DISPLAY_NAME, accountName);
                rawCalendarEvent.put(CalendarContract.Events.MUTATORS, cursor.getString(cursor.getColumnIndex(CalendarContract.Events.MUTATORS)));
                int eventStatus = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.STATUS));
                rawCalendarEvent.put(CalendarContract.Events.STATUS, eventStatus);
                // Stored as a string here, while buildDeletedEvents stores the parent id as an int
                // under the same key.
                rawCalendarEvent.put("original_id", cursor.getString(cursor.getColumnIndex("original_id")));
                rawCalendarEvent.put(CalendarContract.Events.LAST_DATE, cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.LAST_DATE)));
                rawCalendarEvent.put(CalendarContract.Events.ALL_DAY, isAllDay);
                String exDate = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.EXDATE));

                rawEventMap.put(eventId, rawCalendarEvent);
                // Calendar has recurrence && has deleted sub event:
                // construct deleted events to export!
                if (!TextUtils.isEmpty(rrule) && eventStatus != CALENDER_EVENT_STATUS_CANCEL && !TextUtils.isEmpty(exDate)) {
                    try {
                        subEventList.addAll(buildDeletedEvents(rawCalendarEvent, exDate, duration));
                    } catch (Exception e) {
                        DmpLog.error(TAG, "Error building deleted events, id:" + eventId + ", " + e.getMessage());
                    }
                }
            }
            // Put after all cursor rows, so a generated id equal to a real event's id replaces
            // that event in the map.
            for (JSONObject newEvent : subEventList) {
                rawEventMap.put(newEvent.optInt(CalendarContract.Events._ID), newEvent);
            }

        } catch (Exception e) {
            DmpLog.error(TAG, "Error loading calendar data: " + e.getMessage());
        }

        // Collect the properties after collecting all events
        allCalendarEventProperties = getEventProperties();
        allCalendarOwners = getAllCalendars();

        for (Map.Entry<Integer, JSONObject> entry : rawEventMap.entrySet()) {
            try {
                int eventId = entry.getKey();
                JSONObject rawEvent = entry.getValue();
                // The property is looked up by the map key, so a generated cancelled event is
                // matched by its hashed id, not by its parent's.
                String eventType = allCalendarEventProperties.get(eventId);
                String mutators = rawEvent.optString(CalendarContract.Events.MUTATORS);
                String accountName = rawEvent.optString(CalendarContract.Events.CALENDAR_DISPLAY_NAME);
                long calendarId = rawEvent.optLong(CalendarContract.Events.CALENDAR_ID);
                // Events written by the local calendar app keep only known local display names.
                // All other events take the mapped name for their property value, when there is
                // one.
                if (OPPO_CALENDAR_MUTATORS_EXPORT.equals(mutators)) {
                    if (!mOppoCalendarTypes.contains(accountName)) {
                        rawEvent.put(CalendarContract.Events.CALENDAR_DISPLAY_NAME, OPPO_CALENDAR_TYPE_DEFAULT);
                    }
                } else {
                    String googleEventType = mGoogleCalendarTypes.get(eventType);
                    if (!TextUtils.isEmpty(googleEventType)) {
                        rawEvent.put(CalendarContract.Events.CALENDAR_DISPLAY_NAME, googleEventType);
                    }
                }
                // The holiday check uses the calendar owner and runs after relabeling; a matching
                // event never reaches the data cache.
                if (allCalendarOwners.get(calendarId) != null && isHolidayType(allCalendarOwners.get(calendarId))) {
                    continue;
                }

                // Stored under the identification that ResourceRecord derives, not directly under
                // eventId.
                ResourceRecord record = new ResourceRecord(mResourceId, rawEvent);
                dataCache.add(record.getIdentification(), record);
                DmpLog.debug(TAG, "Added event with ID: " + eventId + " to dataCache");
            } catch (JSONException e) {
                DmpLog.error(TAG, "change event value error :" + e.getMessage());
            }
        }
        // Set even when the event query failed, so the request counts as finished after a single
        // pass.
        mQueryRequest.setFinished(true);
        return dataCache;
    }

    /**
     * Queries reminders whose event id lies between the two bounds, inclusive, and groups their
     * minutes per event. Example: event 7 with reminders of 10 and 30 minutes becomes one record
     * with minutes "10,30". Every id between the bounds is covered, so reminders of ids that are
     * not in the event set but fall in the range are collected too.
     */
    private DataSet collectReminderData(Uri uri, Bundle queryArgs) {
        DataSet<ResourceRecord> dataCache = new GeneralDataCache(mResourceId, mWorkName);
        String[] projectionReminder = new String[]{CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.EVENT_ID};
        // Both bounds are bound through the selection arguments as decimal strings.
        String selection = CalendarContract.Reminders.EVENT_ID + " >= ? AND " + CalendarContract.Reminders.EVENT_ID + " <= ?";

        Bundle filterArgs = new Bundle();
        long from = queryArgs.getLong(QUERY_ARG_FROM_ID);
        long end = queryArgs.getLong(QUERY_ARG_END_ID);
        filterArgs.putString("selection", selection);
        filterArgs.putStringArray("selectionArgs", new String[]{String.valueOf(from), String.valueOf(end)});
        int count = 0;
        Map<Integer, List<Integer>> eventReminders = new HashMap<>();
        try (Cursor cursor = ProviderUtils.query(uri, projectionReminder, filterArgs)) {
            // A null or empty cursor yields an empty set, which then merges nothing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ++count;
                    int eventId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.EVENT_ID));
                    int minutes = cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES));
                    // Minutes keep the cursor's order within each event's list.
                    eventReminders.computeIfAbsent(eventId, k -> new ArrayList<>()).add(minutes);
                    DmpLog.debug(TAG, "reminder info: eventId:" + eventId + "minutes" + minutes);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            DmpLog.error(TAG, "Error fetching reminder data: " + exception.getMessage());
        }

        for (Map.Entry<Integer, List<Integer>> entry : eventReminders.entrySet()) {
            int eventId = entry.getKey();
            String minutes = entry.getValue().stream().map(String::valueOf).collect(Collectors.joining(","));
            JSONObject extendValue = new JSONObject();
            // A failed put is logged, and the record is still added with whatever fields were set.
            try {
                extendValue.put(CalendarContract.Reminders.EVENT_ID, eventId);
                extendValue.put(CalendarContract.Reminders.MINUTES, minutes);
            } catch (JSONException exception) {
                DmpLog.error(TAG, "Error creating JSON object: " + exception.getMessage());
            }
            // Reminder records are added under the raw event id, unlike event records, which use
            // their identification.
            dataCache.add(eventId, new ResourceRecord(mResourceId, extendValue));
        }
        DmpLog.debug(TAG, "Collected reminder data count: " + count);
        return dataCache;
    }

    /**
     * Scans the values of the key array for the smallest and largest. Example: values 5, 12 and 9
     * give from 5 and end 12. An empty array leaves both sentinels in place, so null is returned.
     */
    private Bundle createQueryArgs(DataSet eventDataCache) {
        int from = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        SparseIntArray idSet = eventDataCache.getKeyArray();
        for (int i = 0; i < idSet.size(); i++) {
            int id = idSet.valueAt(i);
            if (id > end) {
                end = id;
            }
            if (id < from) {
                from = id;
            }
        }
        if (Integer.MIN_VALUE == end || Integer.MAX_VALUE == from) {
            DmpLog.error(TAG, "createQueryArgs ignore extra data, " + "data size:" + eventDataCache.size() + ", id size:" + idSet.size() + ", max:" + end + ", min:" + from);
            return null;
        }
        Bundle queryArgs = new Bundle();
        queryArgs.putLong(QUERY_ARG_FROM_ID, from);
        queryArgs.putLong(QUERY_ARG_END_ID, end);
        DmpLog.debug(TAG, "queryArgs: " + queryArgs);
        return queryArgs;
    }

    /**
     * Maps every calendar id to its owner account; queryCalendarEvents uses it only for the
     * holiday check. If reading fails partway, the rows read so far are kept.
     */
    private Map<Long, String> getAllCalendars() {
        Map<Long, String> allCalendar = new HashMap<>();
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.OWNER_ACCOUNT};
        try (Cursor cursor = ProviderUtils.query(CalendarContract.Calendars.CONTENT_URI, projection, null)) {
            while (cursor.moveToNext()) {
                long calendarId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
                String owners = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.Calendars.OWNER_ACCOUNT));
                allCalendar.put(calendarId, owners);
            }
        } catch (Exception exception) {
            DmpLog.error(TAG, "Error loading calendar event properties data: " + exception.getMessage());
        }
        return allCalendar;
    }

    /**
     * Keeps only rows named EVENT_PROPERTY_KEY and narrows the event id to int to match the
     * rawEventMap keys. When one event has several such rows, the last one read wins.
     */
    private Map<Integer, String> getEventProperties() {
        Map<Integer, String> eventProperties = new HashMap<>();
        String[] projection = new String[]{CalendarContract.ExtendedProperties.EVENT_ID, CalendarContract.ExtendedProperties.NAME, CalendarContract.ExtendedProperties.VALUE};
        try (Cursor cursor = ProviderUtils.query(CalendarContract.ExtendedProperties.CONTENT_URI, projection, null)) {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.ExtendedProperties.EVENT_ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.ExtendedProperties.NAME));
                String value = cursor.getString(cursor.getColumnIndexOrThrow(CalendarContract.ExtendedProperties.VALUE));
                if (EVENT_PROPERTY_KEY.equals(name)) {
                    eventProperties.put((int) eventId, value);
                }
            }
        } catch (Exception exception) {
            DmpLog.error(TAG, "Error loading calendar event properties data: " + exception.getMessage());
        }
        return eventProperties;
    }

    /**
     * @param string calendar owner
     * @return The owner of the holiday is returned as true,
     * and the owner of the non-holiday is returned as false
     */
    private boolean isHolidayType(String string) {
        // A null or empty owner is never treated as a holiday calendar.
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        return string.contains(GOOGLE_CALENDAR_TYPE_HOLIDAY_MATCHER);
    }

}
