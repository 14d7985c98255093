/*
 * Holds the descriptive fields of a calendar event as a plain value object compared field by
 * field.
 */
package com.oplus.oss.bussiness.calendar;

import java.util.Objects;

public class EventDetails {
    public String subject;
    public String description;
    public String location;
    public String organizer;
    public String url;
    public Integer priority;
    public String category;

    /**
     * Any field may be null; equals and hashCode use Objects.equals and Objects.hash, which accept
     * nulls.
     */
    public EventDetails(String subject, String description, String location, String organizer, String url, Integer priority, String category) {
        this.subject = subject;
        this.description = description;
        this.location = location;
        this.organizer = organizer;
        this.url = url;
        this.priority = priority;
        this.category = category;
    }


    @Override
    public EventDetails clone() {
        // Field-by-field copy; every field is a String or Integer, both immutable, so the copy is
        // independent of this object.
        return new EventDetails(subject, description, location, organizer, url, priority, category);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventDetails that = (EventDetails) o;
        return Objects.equals(subject, that.subject) &&
                Objects.equals(description, that.description) &&
                Objects.equals(location, that.location) &&
                Objects.equals(organizer, that.organizer) &&
                Objects.equals(url, that.url) &&
                Objects.equals(priority, that.priority) &&
                Objects.equals(category, that.category);
    }

    @Override
    public int hashCode() {
        // category is not hashed although equals checks it; equal objects still get equal hashes,
        // so the contract holds.
        return Objects.hash(subject, description, location, organizer, url, priority);
    }
}
