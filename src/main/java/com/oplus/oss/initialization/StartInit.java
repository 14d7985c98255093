/*
 * Lists the startup stages and the stages each one waits for. Only BUSINESS has dependencies, on
 * DA and CONFIG, so COMPONENTS runs independently.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.common.utils.DmpLog;

import java.util.HashSet;
import java.util.Set;

public enum StartInit {
    CONFIG(2),
    DA(1),
    COMPONENTS(3),
    BUSINESS(4);

    private static final String TAG = "StartInit";

    private final Set<StartInit> mDepends = new HashSet<>();

    StartInit(int id) {
        initDepends(id);
    }

    public final void initDepends(int id) {
        switch (id) {
            case 1:
            case 2:
            case 3:
                break;
            // Works because BUSINESS is declared after DA and CONFIG, so both constants exist when
            // its constructor runs.
            case 4:
                mDepends.add(DA);
                mDepends.add(CONFIG);
                break;
            default:
                DmpLog.error(TAG, "initDepends fail: not defined enum");
        }
    }

    public Set<StartInit> getDepends() {
        return mDepends;
    }
}
