/*
 * Supplies cloud-search account credentials, cache first. getTokenInfo reads the token from
 * DmpSettings. If nothing is stored, or the stored fetch time is a day old, it blocks for a
 * network fetch of up to one second and writes the result back. A background refresh, throttled to
 * one attempt per 10 seconds, also rewrites the cache from a callback. Both network paths run
 * ensureLoggedIn first, which lets only one login run at a time. init must run first to bind the
 * client, and until then every fetch yields null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.utils

import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object DMPAccountManager {
    /**
     * Set by initClient and null until init runs; every use goes through a null check or ?., so a
     * missing client gives null or false instead of an exception.
     */
    private var client: IAcAccountClient? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later refreshes can still
     * launch on IO threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Time of the last background refresh attempt, kept in memory only; starting at 0 makes the
     * first refresh due at once.
     */
    private var lastRefreshTime = 0L

    // Whether init() has completed
    @Volatile private var initialized = false

    // App identification and basic configuration
    private val buildAccountConfig: AcAccountConfig
        get() {
            return AcAccountConfig.Builder()
                .setAppId("YOUR_APP_ID")
                .setAppKey("YOUR_APP_KEY")
                .setTimeout(6000)
                .create()
        }

    /** Initialize account manager and bind IAcAccountClient for token retrieval. */
    @Synchronized
    fun init() {
        // Makes repeat calls no-ops; @Synchronized stops two threads from both passing this check.
        if (initialized) return
        val config = buildAccountConfig
        AcAccountManager.init(ContextUtils.getContext(), config)
        // The client is looked up by the config's appId, so it must come after
        // AcAccountManager.init.
        initClient(config)
        initialized = true
    }

    @Synchronized
    private fun initClient(config: AcAccountConfig) {
        client = AcAccountManager.getClient(config.appId)
    }

    // Cache-first access: prefer cached token, async background refresh when due.
    fun getTokenInfo(requestId: String?): DMPAccountInfo? {
        val cachedInfo = loadTokenFromCache()
        if (cachedInfo != null) {
            // Check if token is expired (over one day)
            if (isTokenExpired()) {
                DmpLog.debug(TAG, "token cache expired (over one day), fetch from network")
                // Can block the caller for up to about one second.
                val tokenData = fetchAccountTokenSync(requestId)
                if (tokenData != null) {
                    val accountInfo = DMPAccountInfo(
                        ssoid = tokenData.ssoid,
                        token = tokenData.accessToken,
                        deviceID = tokenData.deviceId
                    )
                    // Update cache with new token
                    saveTokenToCache(accountInfo)
                    // Still refresh in background for next time
                    refreshTokenAsync()
                    return accountInfo
                } else {
                    // If network fetch failed, still return cached token as fallback
                    DmpLog.report(TAG, "network fetch failed, return cached token")
                    refreshTokenAsync()
                    return cachedInfo
                }
            } else {
                DmpLog.debug(TAG, "get token from cache, trigger async refresh")
                // Refresh token in background if due
                refreshTokenAsync()
                return cachedInfo
            }
        } else {
            DmpLog.debug(TAG, "no token in cache, fetch from network with timeout")
            // No cached token, fetch from network with timeout
            val tokenData = fetchAccountTokenSync(requestId)
            return if (tokenData != null) {
                val accountInfo = DMPAccountInfo(
                    ssoid = tokenData.ssoid,
                    token = tokenData.accessToken,
                    deviceID = tokenData.deviceId
                )
                saveTokenToCache(accountInfo)
                // Fetch new token and update cache for next time
                refreshTokenAsync()
                accountInfo
            } else {
                null
            }
        }
    }

    // Private helper for synchronous token fetch with timeout
    @Synchronized
    private fun fetchAccountTokenSync(requestId: String?): AcAccountToken? {
        val startTime = System.currentTimeMillis()
        // runBlocking holds the calling thread until the result arrives or the timeout fires.
        return runBlocking {
            try {
                // The one-second limit covers login plus the token read. The job belongs to scope,
                // not to runBlocking, so a timeout stops the wait but the job keeps running, and
                // its login can still set loggedIn.
                val result = withTimeout(1000L) {
                    scope.async {
                        ensureLoggedIn()
                        // If login failed or the client is absent, this is null and the method
                        // returns null.
                        val getTokenInfo = client?.accountToken
                        DmpLog.debug(
                            TAG, "load account info success,cost " +
                                    (System.currentTimeMillis() - startTime)
                        )
                        getTokenInfo?.data

                    }.await()
                }

                result
            } catch (e: Exception) {
                DmpLog.info(TAG, "load account info timeout")
                // Report timeout error to AIAskEvent
                if (!requestId.isNullOrEmpty()) {
                    AIAskEvent.traceLoadAccountTimeout(requestId, "load account info timeout")
                }
                null
            }
        }
    }

    /**
     * Load token from persistent storage.
     */
    private fun loadTokenFromCache(): DMPAccountInfo? {
        return try {
            // The access token alone decides whether a cache exists; because saveTokenToCache
            // stores a null token as "", such an entry reads back as no cache.
            val accessToken = DmpSettings.getString(KEY_ACCESS_TOKEN, null)
            if (accessToken.isNullOrEmpty()) {
                DmpLog.debug(TAG, "no token in cache")
                return null
            }
            // These may be null; they are not checked.
            val ssoid = DmpSettings.getString(KEY_SSOID, null)
            val deviceId = DmpSettings.getString(KEY_DEVICE_ID, null)
            DmpLog.debug(TAG, "load token from cache success")
            DMPAccountInfo(
                ssoid = ssoid,
                token = accessToken,
                deviceID = deviceId
            )
        } catch (e: Exception) {
            DmpLog.error(TAG, "load token from cache failed: ${e.message}")
            null
        }
    }

    /**
     * Turns the callback-based client login into a suspend call that resumes with the response's
     * success flag.
     */
    private suspend fun login(): Boolean = suspendCoroutine { continuation ->
        val context = ContextUtils.getContext()
        val loginStartTime = System.currentTimeMillis()

        val loginCallback = object : AcCallback<AcApiResponse<AcAccountToken>> {
            override fun call(response: AcApiResponse<AcAccountToken>) {
                DmpLog.info(TAG,"log in result :"+response.code+",cost "+(System.currentTimeMillis()-loginStartTime))
                continuation.resume(response.isSuccess)            }
        }

        val currentClient = client
        // Without a client, returns false at once and never calls login.
        if (currentClient == null) {
            continuation.resume(false)
            return@suspendCoroutine
        }

        // The callback resumes the continuation with the login result
        currentClient.login(context, false, loginCallback)
    }

    /**
     * Check availability of refreshing token, then refresh it asynchronously in the background.
     */
    internal fun refreshTokenAsync() {
        // Check if refresh is due
        if (!isRefreshDue()) {
            return
        }

        // Update last refresh time
        lastRefreshTime = System.currentTimeMillis()

        // Launch coroutine to handle all blocking operations
        scope.launch {
            val startTime = System.currentTimeMillis()

            // Goes on to request a token even if login failed.
            ensureLoggedIn()
            val refreshTokenCallback = object : AcCallback<AcApiResponse<AcAccountToken>> {
                override fun call(response: AcApiResponse<AcAccountToken>) {
                    // Only a successful response with non-null data updates the cache; failures
                    // are dropped silently.
                    if (response.isSuccess) {
                        DmpLog.info(TAG,"refresh Token async success,code:[${response.code}] cost ${System.currentTimeMillis() - startTime}")
                        val tokenData = response.data
                        tokenData?.let {
                            val accountInfo = DMPAccountInfo(
                                ssoid = it.ssoid,
                                token = it.accessToken,
                                deviceID = it.deviceId
                            )
                            // Saving also resets the stored fetch time, which restarts the one-day
                            // expiry clock.
                            saveTokenToCache(accountInfo)
                        }
                    }
                }
            }
            // Returns at once; the cache is written later, when the callback fires.
            client?.getAccountTokenAsync(refreshTokenCallback)

        }
    }

    /**
     * Save token to persistent storage.
     */
    private fun saveTokenToCache(accountInfo: DMPAccountInfo) {
        try {
            // Nulls are stored as empty strings so no key is left holding a stale value.
            DmpSettings.setString(KEY_ACCESS_TOKEN, accountInfo.token ?: "")
            DmpSettings.setString(KEY_SSOID, accountInfo.ssoid ?: "")
            DmpSettings.setString(KEY_DEVICE_ID, accountInfo.deviceID ?: "")
            // This timestamp is what isTokenExpired measures against.
            DmpSettings.setLong(KEY_LAST_GET_TIME, System.currentTimeMillis())
            DmpLog.debug(TAG, "save token to cache success")
        } catch (e: Exception) {
            DmpLog.error(TAG, "save token to cache failed: ${e.message}")
        }
    }

    /**
     * Get last fetch time from persistent storage.
     */
    private fun getLastFetchTime(): Long {
        // 0 means no token was ever saved, which isTokenExpired treats as expired.
        return DmpSettings.getLong(KEY_LAST_GET_TIME, 0L)
    }

    private fun isRefreshDue(): Boolean {
        // Due when 10,000 ms or more have passed since the last attempt.
        return System.currentTimeMillis() - lastRefreshTime >= 10000
    }

    /**
     * Check if token is expired (over one day).
     */
    private fun isTokenExpired(): Boolean {
        val lastGetTime = getLastFetchTime()
        // Treats a missing timestamp as expired, which forces a network fetch.
        if (lastGetTime == 0L) {
            return true
        }
        val currentTime = System.currentTimeMillis()
        // Equals 86,400,000 ms.
        val oneDayInMillis = 24 * 60 * 60 * 1000L
        return (currentTime - lastGetTime) >= oneDayInMillis
    }

    // Persistent storage keys
    private const val KEY_ACCESS_TOKEN = "dmp_account_token"
    private const val KEY_SSOID = "dmp_account_ssoid"
    private const val KEY_DEVICE_ID = "dmp_account_device_id"
    private const val KEY_LAST_GET_TIME = "dmp_account_last_get_time"

    // Log tag
    private const val TAG = "DMPAccountManager"

    // Whether login has succeeded
    private var loggedIn = false

    /**
     * A Mutex rather than synchronization, because login suspends while it holds the lock.
     */
    private val loginMutex = Mutex()

    private suspend fun ensureLoggedIn() {
        // Concurrent callers wait here; the first one logs in and the rest see the flag it set.
        loginMutex.withLock {
            if (!loggedIn) {
                loggedIn = login()
            }
        }
    }

}
