/*
 * Describes one configured event as a list of method names plus the works tied to them. init
 * builds an event ID from the method list, and both isSameEvent and validMethods depend on that
 * ID, so init must run after parsing and before comparing or validating. getWork looks up a work
 * by name. validConfig checks the methods first, then each work.
 */
package com.oplus.oss.config.work;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Event {

    @SerializedName("methods")
    private List<String> mMethods;

    @SerializedName("works")
    private List<Work> mWorks;

    /**
     * Unlike the other fields, this one carries no SerializedName; init or setEventID fill it.
     */
    private String mEventID;

    public String getEventID() {
        return mEventID;
    }

    public List<String> getMethods() {
        return mMethods;
    }

    /**
     * Returns the first non-null work whose name equals workName. It returns null for an empty
     * name, a null list, or no match.
     */
    public Work getWork(String workName) {
        if (mWorks != null && !TextUtils.isEmpty(workName)) {
            for (Work work : mWorks) {
                if (work != null && workName.equals(work.getWork())) {
                    return work;
                }
            }
        }

        return null;
    }

    public List<Work> getWorks() {
        return mWorks;
    }

    //mMethods集合不为空时
    public void init() {
        if (mMethods != null) {
            // Sorting in place by hash code makes the ID independent of the configured order. For
            // example, ["b","a"] and ["a","b"] both sort to [a, b], because "a".hashCode() is 97
            // and "b" is 98, and both give the ID "[a, b]".
            mMethods.sort(Comparator.comparing(String::hashCode));
            mEventID = mMethods.toString();
        }
    }
    public boolean isSameEvent(Event otherEvent) {
        return otherEvent != null && TextUtils.equals(mEventID, otherEvent.getEventID());
    }

    public void setEventID(String eventID) {
        mEventID = eventID;
    }

    public void setMethods(List<String> methods) {
        mMethods = methods;
    }

    public void setWorks(List<Work> works) {
        mWorks = works;
    }

    @Override
    public String toString() {
        return "Event{" +
                "mEventID=" + mEventID +
                ", mMethods=" + (mMethods == null ? "null" : Arrays.toString(mMethods.toArray())) +
                ", mWorks=" + (mWorks == null ? "null" : Arrays.toString(mWorks.toArray())) +
                '}';
    }

    public boolean validConfig() {
        return validMethods() && validWorks();
    }

    public boolean validMethods() {
        // This stays false until init has run on a non-null method list.
        return mMethods != null && mEventID != null;
    }

    public boolean validWorks() {
        if (mWorks != null) {
            // Null entries are skipped instead of failing, and a null works list counts as valid.
            for (Work work : mWorks) {
                if (work != null && !work.validConfig()) {
                    return false;
                }
            }
        }

        return true;
    }
}
