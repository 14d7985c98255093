/*
 * Contract for an upload limiter: configure with setLimit, decide with isAllowed, report with
 * count.
 */
package com.oplus.oss.common.eventtrack;

public interface IBuriedLimit {
    public boolean isAllowed();
    public void setLimit(int level, int errorCode);

    public int count();
}
