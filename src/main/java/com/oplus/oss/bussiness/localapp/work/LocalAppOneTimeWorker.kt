package com.oplus.oss.bussiness.localapp.work

import android.content.Context
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork

/**
 * One-time worker of the local-app resource (ClassConfig LocalAppOneTimeWorker). Package and
 * multi-app broadcasts and launcher alias edits re-read the installed apps through
 * LocalAppDataCollector; the general diff then adds, updates and removes the changed entries.
 */
class LocalAppOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    TextProcessAbstractWork(context, workerParams) {

    override fun doOnReceiveWork(): Boolean = doUpdateWork()

    override fun doOnChangeWork(): Boolean = doUpdateWork()
}
