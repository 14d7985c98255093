package com.oplus.oss.bussiness.calendar;

// Marker type for the builder-only constructor of CalendarEvent.
public final class CalendarEventMarker {
}
