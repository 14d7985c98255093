/*
 * Binds lazily to a bitmap provider service in the health app package and turns a data string into
 * a bitmap plus, on newer app versions, a dark bitmap. Callers suspend in getRemoteService, which
 * returns a cached proxy or calls bindService. bindService queues the caller's continuation under
 * lock until the connection callbacks resume it with the proxy or with null. remoteService,
 * isBound and the waiting list are shared state guarded by lock. A disconnect, null binding or
 * dead binding clears remoteService and isBound, so the next call binds again.
 */
package com.heytap.health.health.bitmap

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import com.oplus.oss.common.utils.AppVersionCompat
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object HeathBitmapDrawer {
    private const val TAG = "HeathBitmapDrawer"
    /**
     * Time limit in milliseconds for the whole bind-and-draw step in drawHealthBitmap; when it
     * expires the call returns null.
     */
    private const val DEFAULT_TIME_OUT = 5000L
    /**
     * Health app version passed to AppVersionCompat; from this version on, getThemeBitmapByData is
     * called instead of getBitmapByData.
     */
    private const val DARK_THEME_VERSION = 4250000L
    /**
     * Guards remoteService, isBound and bindServiceContinuations, which are changed both by caller
     * coroutines and by the connection callbacks.
     */
    private val lock = Object()
    private var remoteService: IBitmapProviderService? = null
    /**
     * Set by a successful bindService call and kept until the connection is lost; true while
     * remoteService is null means a bind is still pending.
     */
    private var isBound = false

    /**
     * Callers suspended on a pending bind; the list is emptied each time a connect or unbind
     * result is delivered.
     */
    private val bindServiceContinuations = ArrayList<Continuation<IBitmapProviderService?>>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            DmpLog.debug(TAG, "onServiceConnected")
            synchronized(lock) {
                // The waiters are resumed inside the lock, so bindService cannot add a
                // continuation after the list has been drained and leave it waiting.
                remoteService = IBitmapProviderService.Stub.asInterface(service)
                notifyServiceConnectResult(remoteService)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            DmpLog.debug(TAG, "onServiceDisconnected")
            onServiceUnbound()
        }

        override fun onNullBinding(name: ComponentName?) {
            DmpLog.debug(TAG, "onNullBinding")
            onServiceUnbound()
        }

        override fun onBindingDied(name: ComponentName?) {
            DmpLog.debug(TAG, "onBindingDied")
            onServiceUnbound()
        }
    }

    private suspend fun bindService(): IBitmapProviderService? =
        suspendCancellableCoroutine {
            DmpLog.debug(TAG, "bind health bitmap drawer service")
            synchronized(lock) {
                if (isBound) {
                    // A bind is already pending or connected; share its result instead of binding again.
                    if (remoteService != null) it.resume(remoteService) else bindServiceContinuations.add(it)
                    return@suspendCancellableCoroutine
                }

                val intent = getAbilityServiceIntent()
                val context = ContextUtils.getContext()
                // Reset before the attempt, so that a thrown SecurityException leaves it false and
                // the caller is resumed with null.
                isBound = false
                try {
                    isBound = context.bindService(intent, serviceConnection, 577)
                } catch (e: SecurityException) {
                    DmpLog.error(TAG, "bind health bitmap drawer service got SecurityException: ${e.message}")
                }
                if (!isBound) {
                    DmpLog.report(TAG, "failed to bind health bitmap drawer service ${intent.component}")
                    it.resume(null)
                } else {
                    // This continuation is resumed later by onServiceConnected or
                    // onServiceUnbound.
                    bindServiceContinuations.add(it)
                }
            }
        }

    private fun getAbilityServiceIntent(): Intent =
        Intent().apply {
            `package` = "com.heytap.health"
            action = "com.heytap.health.bitmap.BitmapProviderService"
        }

    /**
     * After bindService resumes, the result is stored only if isBound still holds. If the bind
     * failed or the connection dropped meanwhile, the method returns whatever remoteService
     * currently holds instead.
     */
    internal suspend fun getRemoteService(): IBitmapProviderService? {
        synchronized(lock) {
            remoteService?.let { return it }
        }
        val service = bindService()
        synchronized(lock) {
            if (isBound) {
                remoteService = service
            }
            return remoteService
        }
    }

    /**
     * Every caller holds lock. Continuations whose coroutine is no longer active are skipped
     * without resuming, and the list is cleared afterwards.
     */
    private fun notifyServiceConnectResult(service: IBitmapProviderService?) {
        bindServiceContinuations.forEach {
            if (it.context.isActive) {
                it.resume(service)
            }
        }
        bindServiceContinuations.clear()
    }

    /**
     * Waiters can only exist while isBound is true, so they receive null. Clearing both fields
     * makes the next getRemoteService call bind again.
     */
    private fun onServiceUnbound() {
        DmpLog.debug(TAG, "onServiceUnbound")
        synchronized(lock) {
            if (isBound) {
                notifyServiceConnectResult(null)
            }
            remoteService = null
            isBound = false
        }
    }

    fun bindServiceAsync () {
        synchronized(lock) {
            if (remoteService != null) return
        }
        // Fire-and-forget: the new scope has no parent job, so nothing waits for or cancels this
        // bind.
        CoroutineScope(Dispatchers.IO).launch { getRemoteService() }
    }

    /**
     * Returns null for null or empty data, on timeout, or on any exception. runBlocking blocks the
     * calling thread for up to DEFAULT_TIME_OUT. If the service is unavailable, both parts of the
     * returned Pair are null. The second part is a dark bitmap only when the version check passes.
     */
    fun drawHealthBitmap(data: String?) : Pair<Bitmap?,Bitmap?>? {
        return if (data.isNullOrEmpty()) {
            null
        } else {
            runBlocking {
                withTimeoutOrNull(DEFAULT_TIME_OUT) {
                        try {
                            val bitmapProvider = getRemoteService()

                            val context = ContextUtils.getContext()
                            // health app versions from DARK_THEME_VERSION on provide a dark bitmap as well
                            if (AppVersionCompat.isVersionSupported(context, DARK_THEME_VERSION, "com.heytap.health")) {
                                val result = bitmapProvider?.getThemeBitmapByData(data)
                                DmpLog.info(TAG, "draw health with theme data result = ${result?.errorCode}")
                                Pair(result?.bitmap, result?.darkBitmap)
                            } else {
                                val result = bitmapProvider?.getBitmapByData(data)
                                DmpLog.info(TAG, "draw health result = ${result?.errorCode}")
                                Pair(result?.bitmap, null)
                            }
                         }catch (e : Exception) {
                            // A failing remote call ends here and makes the result null.
                            DmpLog.error(TAG, "draw health bitmap error : ${e.message}")
                            null
                        }
                }
            }
        }
    }
}
