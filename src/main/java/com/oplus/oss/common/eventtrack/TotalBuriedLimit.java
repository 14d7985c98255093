/*
 * Limits how many events pass per period, using a counter and a period start stored through
 * DmpSettings so both outlive the object. isAllowed both checks and increments: every call is
 * counted whether or not it is allowed, and count reports the value stored by the last call.
 */
package com.oplus.oss.common.eventtrack;

import com.oplus.oss.common.utils.DmpSettings;

public class TotalBuriedLimit implements IBuriedLimit {
    public int buriedCount;

    @Override // com.oplus.oss.common.eventtrack.IBuriedLimit
    public synchronized boolean isAllowed() {
        boolean z;
        String str = "TotalBuriedLimit_count";
        String str2 = "TotalBuriedLimit_time";
        long j = DmpSettings.getLong(str2, 0);
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        long j2 = currentTimeMillis - j;
        long periodSeconds = getPeriodSeconds();
        int i = 0;
        // Start a new counting period once the previous one has elapsed
        if (j2 > periodSeconds) {
            DmpSettings.setLong(str2, currentTimeMillis);
        } else {
            i = DmpSettings.getInt(str, 0);
        }
        z = false;
        if (i < getMaxCount()) {
            z = true;
        }
        int i2 = i + 1;
        DmpSettings.setInt(str, i2);
        this.buriedCount = i2;
        return z;
    }

    public int getMaxCount() {
        return 500;
    }

    @Override // com.oplus.oss.common.eventtrack.IBuriedLimit
    public int count() {
        return this.buriedCount;
    }

    public int getPeriodSeconds() {
        return 86400;
    }

    @Override // com.oplus.oss.common.eventtrack.IBuriedLimit
    public void setLimit(int i, int i2) {
    }
}
