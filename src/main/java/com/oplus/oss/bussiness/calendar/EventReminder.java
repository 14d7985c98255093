package com.oplus.oss.bussiness.calendar;

import java.util.Objects;

/**
 * One reminder row of a calendar event: its id and its minutes joined with commas ("10,30").
 * Part of the event snapshot saved as JSON, so equal reminders keep the diff quiet.
 */
public class EventReminder {
    public long reminderId;
    public String minutes;

    public EventReminder(long reminderId, String minutes) {
        this.reminderId = reminderId;
        this.minutes = minutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventReminder that = (EventReminder) o;
        return reminderId == that.reminderId && Objects.equals(minutes, that.minutes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reminderId, minutes);
    }
}
