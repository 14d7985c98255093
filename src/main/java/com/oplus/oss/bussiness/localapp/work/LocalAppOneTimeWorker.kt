package com.oplus.oss.bussiness.localapp.work

import android.content.Context
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork
import com.oplus.oss.enginecore.indexengine.IndexWriter

/**
 * One-time worker of the local-app resource (ClassConfig LocalAppOneTimeWorker). Package and
 * multi-app broadcasts and launcher alias edits re-read the installed apps through
 * LocalAppDataCollector; the general diff then adds and updates the changed entries, and the
 * entries of a package that is no longer installed leave the index.
 */
class LocalAppOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    TextProcessAbstractWork(context, workerParams) {

    override fun doOnReceiveWork(): Boolean {
        val pkg = mExtras?.getString("package")
        if (pkg != null && runCatching { applicationContext.packageManager.getPackageInfo(pkg, 0) }.isFailure) {
            IndexWriter(mResourceId).deleteByIdentifications(arrayOf(pkg))
        }
        return doUpdateWork()
    }

    override fun doOnChangeWork(): Boolean = doUpdateWork()
}
