/*
 * Loads document thumbnails from an exporter app through a bound service and its Binder interface.
 * The outer loader checks once that a service answers the exporter intent, wraps each request in a
 * task and hands it to a lazily created impl. The impl binds the service and queues tasks until a
 * reader connects. It then grants read access to the document URI, starts the load, and records
 * the returned token together with a timeout message. A binder callback or the timeout takes the
 * token out of pendingTasks, revokes the grant and delivers the result on the loader thread.
 * Release cancels that thread and unbinds, and the loader builds a fresh impl on its next load.
 */
package com.oplus.documentsreader.thumbnail

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * The constructor is private, so instances come from Builder, which supplies the exporter package
 * and the timeout (default 10000 ms).
 */
class OplusDocThumbnailLoader private constructor(
    private val context: Context,
    private val exporterPackage: String,
    private val loadTimeout: Long
) {
    /**
     * One request, carried from submitTask through queuedTasks or pendingTasks until a result
     * reaches resultCallback.
     */
    private data class ThumbnailTask(
        val docUri: Uri,
        val width: Int,
        val height: Int,
        val onlyCache: Boolean,
        val resultCallback: ThumbnailCallback
    )

    /**
     * One object serves as the binder callback stub, the ServiceConnection and the Handler
     * callback, so the same instance is registered with the reader, passed to bindService and
     * given to the Handler. Its thread, handler and scope are only created on first use.
     */
    private class DocThumbnailLoaderImpl(
        private val context: Context,
        private val exporterIntent: Intent,
        private val loadTimeout: Long
    ) : IOplusDocThumbnailCallback.Stub(),
        ServiceConnection, Handler.Callback {
        // 任务管理队列
        private val pendingTasks = ConcurrentHashMap<String, ThumbnailTask>()
        /**
         * pendingTasks maps service-issued tokens to started tasks. queuedTasks holds tasks
         * submitted while no reader is connected, taken out in FIFO order once one is.
         */
        private val queuedTasks = ConcurrentLinkedQueue<ThumbnailTask>()

        // 工作线程
        private val loaderThread: HandlerThread by lazy {
            // The thread is started inside the lazy block, so the first read of loaderHandler
            // already has a running looper.
            HandlerThread("OplusDocThumbnailLoader").apply {
                start()
            }
        }

        // 工作线程 Handler
        private val loaderHandler: Handler by lazy {
            // The impl itself handles messages, so timeout messages from setTimeoutTrigger reach
            // handleMessage on this thread.
            Handler(loaderThread.looper, this@DocThumbnailLoaderImpl)
        }

        // 工作协程
        private val loaderScope: CoroutineScope by lazy {
            // Coroutines launched here run one after another on the handler thread, so result
            // deliveries are serialized there. Cancelling the scope drops deliveries that have not
            // started yet.
            CoroutineScope(loaderHandler.asCoroutineDispatcher())
        }
        /**
         * Non-null only after registerThumbnailCallback succeeded and until release. submitTask
         * reads it from the caller's thread.
         */
        @Volatile
        private var reader: IOplusDocThumbnailReader? = null
        /**
         * Holds the result of the last bindService call. submitTask binds again whenever it is
         * false.
         */
        private var bound: Boolean = false
        /**
         * Set by release(), which ends the thread and scope for good; the loader then starts a new
         * impl for its next load.
         */
        @Volatile
        var released = false
            private set

        /**
         * The steps run in a fixed order. released is set first, so the outer loader swaps in a
         * new impl. Cancelling the scope and clearing the handler stop deliveries and timeouts
         * before the thread quits. Queued tasks are cleared without any result being reported.
         */
        fun release() {
            released = true
            loaderScope.cancel("OplusDocThumbnailLoader: release")
            loaderHandler.removeCallbacksAndMessages(null)
            loaderThread.quitSafely()
            queuedTasks.clear()
            // Pending tasks exist, and the callback is unregistered, only when a reader was
            // connected.
            reader?.also {
                reader = null
                ThumbnailLogger.logDebug("OplusDocThumbnailLoader", "release")
                // The scope that delivers results is cancelled, so tasks still pending (say, the
                // service died during their load) get failure 2002 here, on the releasing thread.
                // Taken under the lock a load holds until its task is recorded.
                val tasks = synchronized(pendingTasks) { pendingTasks.keys.mapNotNull { pendingTasks.remove(it) } }
                tasks.forEach { task ->
                    revokeDocUriPermission(task.docUri)
                    task.resultCallback.onResult(OplusDocThumbnailResult.failure(docUri = task.docUri, errorCode = 2002))
                }
                // The old reader may live in a dead process, so an exception from unregistering is
                // only logged and release goes on to unbind.
                runCatching {
                    it.unRegisterThumbnailCallback(this@DocThumbnailLoaderImpl)
                }.onFailure { throwable ->
                    ThumbnailLogger.logError(
                        "OplusDocThumbnailLoader",
                        "close: unRegisterThumbnailCallback ERROR!",
                        throwable
                    )
                }
            }
            // Runs whether or not a reader ever connected, so a bind still waiting for its
            // connection is dropped as well.
            unbindThumbnailService()
        }

        /**
         * Called on a binder thread. Taking the pendingTasks lock makes a result that races
         * loadDocThumbnail wait until the token has been recorded.
         */
        private fun callbackFailed(taskToken: String, errorCode: Int = 2002) {
            val task = synchronized(pendingTasks) { pendingTasks.remove(taskToken) } ?: run {
                ThumbnailLogger.logWarning(
                    "OplusDocThumbnailLoader",
                    "callbackFailed: ERROR! No record task id $taskToken"
                )
                return
            }
            // The task is taken out of pendingTasks above, and clearing the timeout stops a later
            // timeout message from reporting a second result. A late callback for the same token
            // finds no record and is only logged.
            clearTimeoutTrigger(taskToken)
            revokeDocUriPermission(task.docUri)
            val result = OplusDocThumbnailResult.failure(
                docUri = task.docUri,
                errorCode = errorCode
            )
            // The result is delivered on the loader thread rather than the binder thread that
            // received it.
            loaderScope.launch { task.resultCallback.onResult(result) }
        }

        /**
         * Follows the same path as callbackFailed, but passes the parceled bitmap straight into a
         * success result.
         */
        private fun callbackSuccess(taskToken: String, thumbnail: ParcelableBitmap) {
            val task = synchronized(pendingTasks) { pendingTasks.remove(taskToken) } ?: run {
                ThumbnailLogger.logWarning(
                    "OplusDocThumbnailLoader",
                    "callbackSuccess: ERROR! No record task id $taskToken"
                )
                return
            }
            clearTimeoutTrigger(taskToken)
            revokeDocUriPermission(task.docUri)
            val result = OplusDocThumbnailResult.success(
                docUri = task.docUri,
                bitmap = thumbnail.bitmap
            )
            loaderScope.launch {
                task.resultCallback.onResult(result)
            }
        }

        /**
         * Runs on the loader thread from handleMessage and reports failure 2003. It then asks the
         * reader to cancel the token even when no record was found. That call is skipped only when
         * the reader is null.
         */
        private fun callbackTimeout(taskToken: String) {
            pendingTasks.remove(taskToken)?.also { task ->
                clearTimeoutTrigger(taskToken)
                revokeDocUriPermission(task.docUri)
                val result = OplusDocThumbnailResult.failure(
                    docUri = task.docUri,
                    errorCode = 2003
                )
                loaderScope.launch { task.resultCallback.onResult(result) }
            } ?: ThumbnailLogger.logWarning(
                "OplusDocThumbnailLoader",
                "callbackTimeout: ERROR! No record task id $taskToken"
            )
            runCatching { reader?.cancelTask(listOf(taskToken)) }.onFailure {
                ThumbnailLogger.logError("OplusDocThumbnailLoader", "callbackTimeout: cancelTask ERROR", it)
            }
        }

        /**
         * Fails each queued task with 2004 on the loader scope. If the scope is cancelled, the
         * loop stops and the remaining tasks are left for release to clear.
         */
        private suspend fun drainQueuedTasks() {
            if (queuedTasks.isEmpty()) return
            while (coroutineContext.isActive) {
                val task = queuedTasks.poll() ?: break
                val result = OplusDocThumbnailResult.failure(
                    docUri = task.docUri,
                    errorCode = 2004
                )
                task.resultCallback.onResult(result)
            }
        }

        /**
         * Starts each queued task against the new reader in FIFO order. Cancellation stops the
         * loop between tasks.
         */
        private suspend fun drainQueuedTasksWith(newReader: IOplusDocThumbnailReader) {
            if (queuedTasks.isEmpty()) return
            while (coroutineContext.isActive) {
                val task = queuedTasks.poll() ?: break
                loadDocThumbnail(newReader, task)
            }
        }

        private fun clearTimeoutTrigger(taskToken: String) {
            // The message what is derived from the token's hashCode, so setTimeoutTrigger,
            // clearTimeoutTrigger and handleMessage agree on it. removeMessages matches on this
            // value alone, so it also removes any timeout whose key hashes the same.
            val msgWhat = "1001-$taskToken".hashCode()
            ThumbnailLogger.logDebug("OplusDocThumbnailLoader", "clearTimeoutTrigger: $taskToken")
            loaderHandler.removeMessages(msgWhat)

        }

        private fun setTimeoutTrigger(taskToken: String) {
            val msgWhat = "1001-$taskToken".hashCode()
            // The token travels as msg.obj, so handleMessage can recompute the what and look up
            // the task.
            val msg = Message.obtain(loaderHandler, msgWhat, taskToken)
            ThumbnailLogger.logDebug("OplusDocThumbnailLoader", "setTimeoutTrigger: $taskToken")
            // Fires loadTimeout ms later (10000 by default) unless a result clears it first.
            loaderHandler.sendMessageDelayed(msg, loadTimeout)
        }

        /**
         * BIND_AUTO_CREATE starts the exporter service if needed, and the connection arrives later
         * in onServiceConnected. If bindService throws, bound stays unchanged and the error is
         * only logged.
         */
        private fun bindThumbnailService() {
            runCatching {
                bound = context.bindService(exporterIntent, this, Context.BIND_AUTO_CREATE)
                ThumbnailLogger.logDebug(
                    "OplusDocThumbnailLoader", "bindThumbnailService: intent=$exporterIntent, result=$bound"
                )
            }.onFailure {
                ThumbnailLogger.logError("OplusDocThumbnailLoader", "bindThumbnailService: ERROR", it)
            }
        }

        /**
         * Unbinding happens on the main thread. Any other caller is blocked by runBlocking until
         * the main thread has run the unbind.
         */
        private fun unbindThumbnailService() {
            if (Looper.getMainLooper().isCurrentThread) {
                unbindServiceIfBound()
            } else {
                runBlocking { withContext(Dispatchers.Main) { unbindServiceIfBound() } }
            }
        }

        /**
         * bound is reset even when unbindService throws, so the next submitTask binds again.
         */
        private fun unbindServiceIfBound() {
            if (bound) {
                runCatching {
                    context.unbindService(this@DocThumbnailLoaderImpl)
                }.onFailure {
                    ThumbnailLogger.logError("OplusDocThumbnailLoader", "close: unbindService ERROR", it)
                }
            }
            bound = false
        }

        /**
         * Gives the exporter package read access so its service can open docUri. The grant is
         * revoked once the task's result is reported.
         */
        private fun grantDocUriPermission(docUri: Uri) {
            runCatching {
                context.grantUriPermission(exporterIntent.`package`, docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.onFailure {
                ThumbnailLogger.logError(
                    "OplusDocThumbnailLoader", "grantUriPermission: ERROR", it
                )
            }
        }

        private fun revokeDocUriPermission(docUri: Uri) {
            runCatching {
                context.revokeUriPermission(exporterIntent.`package`, docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.onFailure {
                ThumbnailLogger.logError(
                    "OplusDocThumbnailLoader", "revokeUriPermission: ERROR", it
                )
            }
        }

        /**
         * reported guards against a second result. If onResult throws after the empty-token
         * failure was delivered, runCatching catches the exception and onFailure then skips
         * reporting again. The return inside runCatching is a non-local return, so onFailure never
         * runs on that path.
         */
        private fun loadDocThumbnail(
            newReader: IOplusDocThumbnailReader, task: ThumbnailTask
        ) {
            var reported = false
            runCatching {
                grantDocUriPermission(task.docUri)
                // The task and its timeout are recorded under the lock the callbacks take, so a
                // result the service sends back before this call returns waits for its record.
                val taskToken = synchronized(pendingTasks) {
                    // A null or empty token means the service did not start the load. In that case
                    // nothing is recorded and no timeout is set.
                    newReader.loadThumbnail(
                        task.docUri,
                        task.width,
                        task.height,
                        task.onlyCache
                    ).also {
                        if (!it.isNullOrEmpty()) {
                            pendingTasks[it] = task
                            setTimeoutTrigger(it)
                        }
                    }
                }
                if (taskToken.isNullOrEmpty()) {
                    ThumbnailLogger.logWarning(
                        "OplusDocThumbnailLoader",
                        "loadDocThumbnail: Failed to start load!"
                    )
                    val result = OplusDocThumbnailResult.failure(
                        docUri = task.docUri, errorCode = 2002
                    )
                    revokeDocUriPermission(task.docUri)
                    reported = true
                    task.resultCallback.onResult(result)
                    return
                }
                reported = true
            }.onFailure {
                ThumbnailLogger.logError(
                    "OplusDocThumbnailLoader", "loadDocThumbnail: ERROR", it
                )
                // Grant errors are caught inside grantDocUriPermission, so an exception here comes
                // from the binder call or from recording the task. It is reported as 2002 on the
                // calling thread.
                if (!reported) {
                    revokeDocUriPermission(task.docUri)
                    val result = OplusDocThumbnailResult.failure(
                        docUri = task.docUri, errorCode = 2002
                    )
                    task.resultCallback.onResult(result)
                }
            }
        }

        /**
         * Runs on the caller's thread. Binding is asynchronous, so with no reader the task is
         * queued. The second read of reader after offer covers a reader that connected between the
         * first read and the offer, whose drain may already have finished. With a reader, the load
         * starts immediately on the calling thread.
         */
        fun submitTask(task: ThumbnailTask) {
            if(!bound) {
                bindThumbnailService()
            }
            val localReader = reader ?: run {
                queuedTasks.offer(task)
                reader?.let { current -> loaderScope.launch { drainQueuedTasksWith(current) } }
                return
            }
            loadDocThumbnail(localReader, task)
        }

        /**
         * Android calls this on the main thread.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            ThumbnailLogger.logDebug("OplusDocThumbnailLoader", "onServiceConnected: $name")
            if (service == null) {
                ThumbnailLogger.logWarning(
                    "OplusDocThumbnailLoader", "onServiceConnected: ERROR! no IBinder"
                )
                // Queued tasks are failed with 2004, and then the impl is released. NonCancellable
                // lets release still run if the scope was cancelled in the meantime, because
                // withContext would otherwise throw on entry.
                loaderScope.launch {
                    drainQueuedTasks()
                    withContext(NonCancellable) {
                        release()
                    }
                }
                return
            }
            runCatching {
                // reader is published only after registration succeeds, so submitTask never hands
                // tasks to a reader that has no callback registered.
                val newReader = IOplusDocThumbnailReader.Stub.asInterface(service)
                newReader.registerThumbnailCallback(this)
                reader = newReader
                // Draining on the loader scope keeps the binder load calls off the main thread.
                loaderScope.launch { drainQueuedTasksWith(newReader) }
            }.onFailure {
                ThumbnailLogger.logError("OplusDocThumbnailLoader", "onServiceConnected: ERROR", it)
                // After a failed registration, reader stays null and bound becomes false, so the
                // next submitTask binds again. Tasks queued so far fail with 2004.
                unbindServiceIfBound()
                loaderScope.launch { drainQueuedTasks() }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            ThumbnailLogger.logDebug("OplusDocThumbnailLoader", "onServiceDisconnected: $name")
            // A disconnect is final for this impl. It is released rather than waiting for a
            // reconnect, and the loader's next load starts a new one.
            release()
        }

        /**
         * Called on a binder thread. With no token no task can be matched, so the bitmap is
         * recycled. A null or already recycled bitmap is reported as failure 2002.
         */
        override fun onGetThumbnail(task: String?, bitmap: ParcelableBitmap?) {
            if (task.isNullOrEmpty()) {
                ThumbnailLogger.logWarning("OplusDocThumbnailLoader", "onGetThumbnail: incorrect task")
                recycleParcelable(bitmap)
                return
            }
            if (bitmap == null) {
                ThumbnailLogger.logWarning(
                    "OplusDocThumbnailLoader", "onGetThumbnail: no bitmap for task $task"
                )
                callbackFailed(task)
                return
            }
            if (bitmap.bitmap.isRecycled) {
                ThumbnailLogger.logWarning(
                    "OplusDocThumbnailLoader", "onGetThumbnail: recycled bitmap for task $task"
                )
                callbackFailed(task)
                return
            }
            ThumbnailLogger.logDebug(
                "OplusDocThumbnailLoader",
                "onGetThumbnail: task=$task, bitmap=${describeParcelable(bitmap)}"
            )
            callbackSuccess(task, bitmap)
        }

        /**
         * Every failure from the service is reported with the default code 2002.
         */
        override fun onGetThumbnailFail(task: String?, resullCode: Int) {
            if (task.isNullOrEmpty()) {
                ThumbnailLogger.logWarning("OplusDocThumbnailLoader", "onGetThumbnailFail: incorrect task")
                return
            }
            callbackFailed(task)
        }

        override fun handleMessage(msg: Message): Boolean {
            // A message without a String obj, or with a different what, is returned as unhandled.
            val token = msg.obj as? String ?: return false
            return when (msg.what) {
                "1001-${token}".hashCode() -> {
                    callbackTimeout(token)
                    true
                }
                else -> false
            }
        }

    }

    /**
     * Evaluated once, so the answer is cached for the lifetime of the loader.
     */
    private val isSupportedLazy = lazy {
        checkExporterSupported()
    }
    private val exporterIntentLazy: Lazy<Intent> = lazy {
        // An explicit package plus the action, with extras naming the caller's package and pid.
        // The same intent is used for queryIntentServices and bindService, and its package is the
        // grant target.
        Intent().apply {
            `package` = exporterPackage
            action = "andes.oplus.documentsreader.GET_THUMBNAIL"
            putExtra("callerPackage", context.packageName)
            putExtra("callerPid", android.os.Process.myPid())
        }
    }
    /**
     * Declared var so loadThumbnail can replace a released impl. The lazy defers the thread and
     * the binding until the first load.
     */
    private var loaderImplLazy: Lazy<DocThumbnailLoaderImpl> = lazy {
        DocThumbnailLoaderImpl(context, exporterIntent, loadTimeout)
    }

    private fun checkExporterSupported(): Boolean {
        val infoList = context.packageManager.queryIntentServices(exporterIntent, 0)
        // True when at least one service in exporterPackage answers the action.
        val result = infoList.isNotEmpty()
        ThumbnailLogger.logDebug(
            "OplusDocThumbnailLoader", "checkExporterSupported: intent=$exporterIntent, result=${result}"
        )
        return result
    }

    /**
     * 是否支持工作，若手机上未安装资源导出应用，则返回 false 且所有操作将被空处理而不产生副作用！
     */
    fun isSupported(): Boolean = isSupportedLazy.value

    private val exporterIntent: Intent by exporterIntentLazy

    /**
     * A getter rather than a stored value, so after a replacement every call reaches the new impl.
     */
    private val loaderImpl: DocThumbnailLoaderImpl get() = loaderImplLazy.value

    fun loadThumbnail(
        docUri: Uri,
        width: Int,
        height: Int,
        onlyCache: Boolean,
        resultCallback: ThumbnailCallback
    ) {
        // When no exporter service exists, failure 2001 is delivered synchronously on the caller's
        // thread and nothing is bound.
        if (!isSupported()) {
            val errorResult = OplusDocThumbnailResult.failure(
                docUri = docUri, errorCode = 2001
            )
            resultCallback.onResult(errorResult)
            return
        }
        val task = ThumbnailTask(
            docUri = docUri,
            width = width,
            height = height,
            onlyCache = onlyCache,
            resultCallback = resultCallback
        )
        // After a release or a disconnect the old impl's thread and scope are gone.
        if (loaderImpl.released) loaderImplLazy = lazy { DocThumbnailLoaderImpl(context, exporterIntent, loadTimeout) }
        loaderImpl.submitTask(task)
    }

    fun release() {
        // Reading loaderImpl here creates an impl if none exists yet, which is then released
        // straight away.
        if (!isSupported()) return
        loaderImpl.release()
    }

    companion object {
        @JvmStatic
        private fun describeBitmap(bitmap: Bitmap) =
            "{size=(${bitmap.width}, ${bitmap.height}), obj=${bitmap.hashCode()}}"

        @JvmStatic
        private fun describeParcelable(bitmap: ParcelableBitmap) = describeBitmap(bitmap.bitmap)

        /**
         * runCatching swallows any exception from recycle, and a null bitmap is skipped.
         */
        @JvmStatic
        private fun recycleBitmap(bitmap: Bitmap?) {
            runCatching { bitmap?.recycle() }
        }

        @JvmStatic
        private fun recycleParcelable(bitmap: ParcelableBitmap?) {
            runCatching { recycleBitmap(bitmap?.bitmap) }
        }
    }

    class Builder(private val context: Context) {
        /**
         * Only the timeout can be changed. exporterPackage keeps its default in every instance
         * built.
         */
        private var timeoutMs = 10000L
        private var exporterPackage = "andes.oplus.documentsreader"

        fun build() = OplusDocThumbnailLoader(
            context = context,
            exporterPackage = exporterPackage,
            loadTimeout = timeoutMs
        )
        /**
         * Passing null restores the 10000 ms default.
         */
        fun setTimeout(timeout: Long?) = apply { timeoutMs = timeout ?: 10000L }

    }
}
