/*
 * Returns whether the query parser is ready as this necessary stage's result, so a false readiness
 * fails startup.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.searchengine.queryparser.QueryParserProxy;

/**
 * DaInit预加载
 */

public class DaInitTask implements InitTask {

    private static final String TAG = "InitDAPreload";

    @Override
    public boolean init() {
        DmpLog.info(TAG, "start init.");
        boolean daInit = false;

        // Throwable is caught, so even errors become a false result and an exception event instead
        // of escaping the worker thread.
        try {
            daInit = QueryParserProxy.isReady();
        } catch (Throwable throwable) {
            DmpLog.errorWithThrowable(TAG, TAG + " init error : ", throwable);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new NormalException(throwable,
                    13015, 7), TAG + " init error : ", null, null, null));
        }

        return daInit;

    }

    @Override
    public boolean isNecessary() {
        return true;
    }
}
