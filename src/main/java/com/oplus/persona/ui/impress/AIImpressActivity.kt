/*
 * Hosts the impression detail fragment and reacts to AIImpressViewModel state. A login success
 * only logs, and a login error closes the screen. Non-null account data is passed on to the memory
 * and creation-result view models. A disabled engine switch launches an authorization activity,
 * and any result other than RESULT_OK closes this screen. A ConfigRegistry observer, registered in
 * onCreate and removed in onDestroy, finishes and removes the task when it fires. Page exposure is
 * reported at each resume and pause, with the visible duration measured by an ElapsedTimer.
 */
package com.oplus.persona.ui.impress

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import com.garberex.appcompat.baseview.util.SystemBarUtil
import com.oplus.persona.ability.dataadapt.trace.TrackingSessionManager
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.engine.config.ConfigRegistry
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ext.getDimensionSafe
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.impress.fragment.ImpressDetailFragment
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.trace.ElapsedTimer
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel
import com.oplus.persona.ui.impress.viewmodel.ImpressCreationResultViewModel
import com.oplus.persona.ui.impress.viewmodel.LoginState
import com.oplus.persona.ui.impress.viewmodel.MemoryCreationViewModel

/**
 * Entry point Activity for viewing AI impression details.
 */
class AIImpressActivity : BaseActivity() {

    /**
     * All three view models are scoped to this activity, so they survive configuration changes
     * along with it.
     */
    private val aiViewModel: AIImpressViewModel by viewModels()
    private val memoryViewModel: MemoryCreationViewModel by viewModels()
    private val accountViewModel: ImpressCreationResultViewModel by viewModels()

    private var _switchObserver: Observer<Boolean>? = null
    lateinit var requestProcess: String

    private val traceSession = ElapsedTimer()
    /**
     * Registered during construction because result launchers must be created before the activity
     * reaches STARTED.
     */
    private val authorizationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        when (result.resultCode) {
            // Only this result keeps the screen open.
            Activity.RESULT_OK -> {
                PsnLog.debug(TAG, "Personal impress authorization: RESULT_OK")
            }
            Activity.RESULT_CANCELED -> {
                PsnLog.debug(TAG, "Personal impress authorization: RESULT_CANCELED")
                finish()
            }
            else -> {
                PsnLog.debug(TAG, "Personal impress authorization: resultCode=${result.resultCode}")
                finish()
            }
        }
    }

    /**
     * Returns a bottom offset. With gesture navigation it is the dimension alone. Otherwise the
     * navigation bar inset is added, so an inset of 120 plus a dimension of 48 gives 168. A
     * missing dimension counts as 0.
     */
    override val snackBarDuration: Int get() {
        return if (SystemBarUtil.isGestureNavigation(AppContextHolder.appContext)) {
            AppContextHolder.appContext.getDimensionSafe(R.dimen.snack_bar_margin_bottom) ?: 0
        } else {
            // Root insets are null before the decor view is attached, and that case falls back to
            // 0.
            val windowInsets = ViewCompat.getRootWindowInsets(window.decorView)
            val duBottom = windowInsets?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
            val bottomOffset = AppContextHolder.appContext.getDimensionSafe(R.dimen.snack_bar_margin_bottom) ?: 0
            duBottom + bottomOffset
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_impress)
        showDetailFragment(intent?.extras)
        observeViewModels()
        TrackingSessionManager.refreshLanguage()
        // A missing extra becomes the string "null" rather than a null value. This must be set
        // here because onResume passes it to the tracker.
        requestProcess = intent.getStringExtra("request_process").toString()
        // Adding hashCode gives each activity instance its own key, so removing it in onDestroy
        // leaves other instances' observers registered.
        revokeSwitchKey = "impress_detail${hashCode()}"
        ConfigRegistry.addObserver(revokeSwitchKey) {
            PsnLog.info(TAG, "revoke switch callback")
            finishAndRemoveTask()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ConfigRegistry.removeObserver(revokeSwitchKey)
        _switchObserver?.let {
            aiViewModel.engineSwitchStateLive.removeObserver(it)
        }
    }

    override fun onPause() {
        super.onPause()
        updateTracing(false)
    }

    override fun onResume() {
        super.onResume()
        PsnLog.debug(TAG, "onResume")
        // The outcome arrives asynchronously through loginStateFlow, which is observed in
        // observeViewModels.
        aiViewModel.checkLoginStatus(this)
        updateTracing(true)
    }

    private fun showDetailFragment(bundle: Bundle?) {
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.fragment_container,
                ImpressDetailFragment::class.java,
                bundle,
                "impress_detail"
            )
            commit()
        }
    }

    private fun observeViewModels() {
        aiViewModel.loginStateFlow.observe(this@AIImpressActivity) { state ->
            when (state) {
                is LoginState.LoginSuccessState -> initView()
                is LoginState.LoginErrorState -> finish()
                else -> PsnLog.error(TAG, "Unknown state: $state")
            }
        }

        // Null emissions are only logged, so the two dependent view models keep their previous
        // account data.
        aiViewModel.accountData.observe(this@AIImpressActivity) { accountData ->
            PsnLog.debugLazy(TAG) { "observe ac data changed: $accountData}" }
            if (accountData != null) {
                memoryViewModel.updateAccountData(accountData)
                accountViewModel.updateAccountData(accountData)
            }
        }

        // This runs on every false emission, so each one can start another authorization attempt.
        aiViewModel.engineSwitchStateLive.observe(this@AIImpressActivity) { enabled ->
            if (!enabled) {
                PsnLog.debug(TAG, "personaEngineSwitch: false , startPersonalImpressAuthorization")
                startAuthorization()
            }
        }
    }

    private fun initView() {
        PsnLog.debug(TAG, "initView...")
    }

    private fun updateTracing(isPageShow: Boolean) {
        if (isPageShow) {
            traceSession.start()
            AIImpressDataTracker.instance.reportMainPageExposure(requestProcess, true)
        } else {
            // When stop yields null, no closing exposure event is reported.
            traceSession.stop()?.let {
                AIImpressDataTracker.instance.reportMainPageExposure(requestProcess, false, it.durationMs)
            }
        }
    }

    private fun startAuthorization() {
        PsnLog.debug(TAG, "Starting personal impress authorization activity")

        // A failed launch, such as no activity handling the action, is logged and the screen stays
        // open.
        runCatching {
            val intent = Intent("com.oplus.persona.action.PERSONAL_IMPRESS_AUTHORIZATION")
            authorizationLauncher.launch(intent)
        }.onFailure { throwable ->
            PsnLog.errorWithThrowable(TAG, "Failed to start personal impress authorization", throwable)
        }
    }
    /**
     * Assigned in onCreate. onDestroy reads it to remove the matching ConfigRegistry observer.
     */
    lateinit var revokeSwitchKey: String

    companion object {
        private const val TAG = "ai.engine.business.impress.AIImpressActivity"
    }
}
