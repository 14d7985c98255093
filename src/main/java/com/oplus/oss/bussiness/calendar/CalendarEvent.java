/*
 * Models a calendar event whose fields are copied from a CalendarEventBuilder at construction. The
 * builder takes id, owner, source key and times up front, and details and reminders through
 * setters, then build() creates the event. clone() runs the same path to make a copy with its own
 * EventDetails and its own reminder list. Equality compares every field, including nested details
 * and the reminder list.
 */
package com.oplus.oss.bussiness.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CalendarEvent {
    public long eventId;
    public String owner;
    public String sourceKey;
    public long startTime;
    public long endTime;
    public EventDetails details;
    public List<EventReminder> reminders;

    /**
     * The marker argument is ignored, and build() passes null for it; construction reduces to the
     * single-argument constructor.
     */
    public CalendarEvent(CalendarEventBuilder builder, CalendarEventMarker marker) {
        this(builder);
    }

    /**
     * Fields are taken as they are, so the event shares the builder's reminder list and details
     * object; later changes to them through the builder show up in the event.
     */
    public CalendarEvent(CalendarEventBuilder builder) {
        eventId = CalendarEventBuilder.getEventId(builder);
        sourceKey = CalendarEventBuilder.getSourceKey(builder);
        startTime = CalendarEventBuilder.getStartTime(builder);
        endTime = CalendarEventBuilder.getEndTime(builder);
        details = CalendarEventBuilder.getDetails(builder);
        reminders = CalendarEventBuilder.getReminders(builder);
        owner = CalendarEventBuilder.getOwner(builder);
    }

    @Override
    public CalendarEvent clone() {
        // Details are copied through EventDetails.clone and reminders into a new ArrayList, so
        // editing the copy's list leaves the original alone, though the reminder objects
        // themselves are shared; details must be non-null here.
        return new CalendarEventBuilder(eventId, owner, sourceKey, startTime, endTime)
                .setDetails(this.details.clone())
                .setReminders(new ArrayList<>(this.reminders))
                .build();
    }

    public long getEventId() {
        return eventId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CalendarEvent that = (CalendarEvent) o;
        return eventId == that.eventId &&
                startTime == that.startTime &&
                endTime == that.endTime &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(sourceKey, that.sourceKey) &&
                Objects.equals(details, that.details) &&
                Objects.equals(reminders, that.reminders);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public int hashCode() {
        // owner is left out of the hash; this stays consistent with equals, since equal events
        // still hash alike, but events differing only by owner collide.
        return Objects.hash(eventId, sourceKey, startTime, endTime, details, reminders);
    }

    public static class CalendarEventBuilder {
        public EventDetails details;
        /**
         * Starts as an empty list, so an event built without setReminders has no reminders rather
         * than null.
         */
        public List<EventReminder> reminders = new ArrayList<>();
        public long eventId;
        public String sourceKey;
        public long startTime;
        public long endTime;
        public String owner;

        public CalendarEventBuilder(long eventId, String owner, String sourceKey, long startTime, long endTime) {
            this.eventId = eventId;
            this.sourceKey = sourceKey;
            this.startTime = startTime;
            this.endTime = endTime;
            this.owner = owner;
        }

        public static long getEndTime(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.endTime;
        }

        public static EventDetails getDetails(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.details;
        }

        public static long getEventId(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.eventId;
        }

        /**
         * Returns the raw List type; the constructor assigns it to the typed reminders field
         * unchecked.
         */
        public static List getReminders(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.reminders;
        }

        public static long getStartTime(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.startTime;
        }

        public static String getSourceKey(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.sourceKey;
        }

        public static String getOwner(CalendarEventBuilder calendarEventBuilder) {
            return calendarEventBuilder.owner;
        }

        public CalendarEvent build() {
            return new CalendarEvent(this, null);
        }

        public CalendarEventBuilder setDetails(EventDetails details) {
            this.details = details;
            return this;
        }

        /**
         * Builds a new EventDetails from these values in order, replacing any details set earlier:
         * title goes to subject, detail to description, attendees to organizer, eventUrl to url,
         * eventColor to priority and status to category.
         */
        public CalendarEventBuilder setDetailsValues(String title, String detail, String location, String attendees, String eventUrl, Integer eventColor, String status) {
            this.details = new EventDetails(title, detail, location, attendees, eventUrl, eventColor, status);
            return this;
        }

        public CalendarEventBuilder setReminders(List<EventReminder> reminders) {
            this.reminders = reminders;
            return this;
        }
    }
}
