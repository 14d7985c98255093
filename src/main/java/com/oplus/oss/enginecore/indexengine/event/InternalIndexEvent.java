/*
 * Carries one internal index event as nullable fields and turns it into ContentValues for the
 * internal table. Fields left null are left out of those values. So when IndexEventManager updates
 * an existing row by work id, only the columns this event set are overwritten, and the rest keep
 * their stored values.
 */
package com.oplus.oss.enginecore.indexengine.event;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ParcelUtils;

/**
 * 内部索引事件
 */
public class InternalIndexEvent implements IndexEvent {
    public String mEvent;
    public Long mEventTime;
    public byte[] mEventData;
    public String mEventDropReason;
    public String mResource;
    public String mWork;
    public String mWorkId;
    public Long mWorkTime;
    public String mCursorSize;
    public Integer mResult;

    /**
     * Only non-null fields are added; an event with every field null yields empty values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (mEvent != null) {
            values.put("event", mEvent);
        }
        if (mEventTime != null) {
            values.put("eventTime", mEventTime);
        }
        if (mEventData != null) {
            values.put("eventData", mEventData);
        }
        if (mEventDropReason != null) {
            values.put("eventDropReason", mEventDropReason);
        }
        if (mResource != null) {
            values.put("resource", mResource);
        }
        if (mWork != null) {
            values.put("work", mWork);
        }
        if (mWorkId != null) {
            values.put("workId", mWorkId);
        }
        if (mWorkTime != null) {
            values.put("workTime", mWorkTime);
        }
        if (mCursorSize != null) {
            values.put("cursorSize", mCursorSize);
        }
        if (mResult != null) {
            values.put("result", mResult);
        }
        return values;
    }

    /**
     * IndexEventManager uses this as the key for finding the row to update. When it is null, the
     * event is always inserted as a new row.
     */
    public String getWorkId() {
        return mWorkId;
    }

    /**
     * Null or empty input is ignored and any earlier value is kept, so a later empty size cannot
     * clear a set one.
     */
    public void setCursorSize(String cursorSize) {
        if (!TextUtils.isEmpty(cursorSize)) {
            mCursorSize = cursorSize;
        }
    }

    public void setEvent(String event) {
        mEvent = event;
    }

    public void setEventData(byte[] eventData) {
        mEventData = eventData;
    }

    public void setEventDropReason(String eventDropReason) {
        mEventDropReason = eventDropReason;
    }

    public void setEventTime(Long eventTime) {
        mEventTime = eventTime;
    }

    public void setResource(String resource) {
        mResource = resource;
    }

    public void setResult(Integer result) {
        mResult = result;
    }

    public void setWork(String work) {
        mWork = work;
    }

    public void setWorkId(String workId) {
        mWorkId = workId;
    }

    public void setWorkTime(Long workTime) {
        mWorkTime = workTime;
    }

    @Override
    public String toString() {
        // Unmarshals the event-data blob into a Bundle on every call and passes it through
        // DmpLog.sanitize before printing. addEvent logs each event through this method.
        Bundle eventData = ParcelUtils.unmarshallParcelable(mEventData, Bundle.CREATOR);
        return "InternalIndexEvent{" + "mEvent=" + mEvent + ", mEventTime=" + mEventTime + ", mEventData=" + DmpLog.sanitize(eventData) + ", mEventDropReason=" + mEventDropReason + ", mResource=" + mResource + ", mWork=" + mWork + ", mWorkId=" + mWorkId + ", mWorkTime=" + mWorkTime + ", mCursorSize=" + mCursorSize + ", mResult=" + mResult + '}';
    }

}
