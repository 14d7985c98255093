/*
 * A WorkManager worker for the general business, with all of its work inherited from
 * VectorizeAbstractWork.
 */
package com.oplus.oss.bussiness.general.work;

import android.content.Context;

import androidx.work.WorkerParameters;

public class GeneralOneTimeWorker extends VectorizeAbstractWork {

    public GeneralOneTimeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
}
