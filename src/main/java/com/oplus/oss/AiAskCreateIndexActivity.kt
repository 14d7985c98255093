/*
 * Runs the AI-ask index screen in one of two modes, picked by the isSpecialPermission extra.
 * Without that extra, a dialog offers to analyse now or later. Now resets index progress when no
 * work is running, starts DMPService and tells the launch bundle's callback that indexing began.
 * Later clears the foreground flag and reports a cancel. With 0 or 1, the activity checks
 * all-files access or the notification and calendar permissions, asks for any that are missing,
 * reports the outcome through the static sdkCallback set by launch, and finishes. Results reach
 * onRequestPermissionsResult from the system, or from onActivityResult after the Settings page.
 */
package com.oplus.oss

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Environment
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.service.DMPService

class AiAskCreateIndexActivity : AppCompatActivity() {
    /**
     * Binder taken from the "indexData" bundle and used only for the index start and cancel
     * notices. Permission results go through the companion's sdkCallback instead.
     */
    private var callback: IApiCallback? = null
    /**
     * Checked in storage mode (0). Its one entry is read through
     * Environment.isExternalStorageManager rather than a runtime check.
     */
    private val storagePermissions: Set<String> = setOf("android.permission.MANAGE_EXTERNAL_STORAGE")
    /**
     * Checked in mode 1 and requested together in one runtime request.
     */
    private val dmpPermissions: Set<String> = setOf("android.permission.POST_NOTIFICATIONS", "android.permission.READ_CALENDAR")
    /**
     * Set only when an isSpecialPermission extra is present. It makes onRequestPermissionsResult
     * report to sdkCallback and finish.
     */
    private var specialPermissionMode: Boolean = false
    private val permissionRequestCode = 1
    /**
     * Stored under "DmpPermissionNoGrant" when a permission is denied.
     */
    private val NO_GRANT = 1

    /**
     * 适配全面屏：底部留出导航栏高度
     */
    fun adaptEdgeToEdge() {
        // Lets the window extend into the display cutout area.
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.decorView.setOnApplyWindowInsetsListener { v, insets ->
            val bottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            window.decorView.setPadding(0, 0, 0, bottomInset)
            // The insets are returned as received, so views below the decor still get them after
            // the padding is set.
            insets
        }
    }

    /**
     * Runs when the dialog's analyse-now button is pressed.
     */
    fun analysisNow() {
        val workStatusMonitor = WorkStatusMonitor
        // The reset steps run only when the monitor reports no work. If work is already running,
        // the service start and the flags below still happen.
        if (!workStatusMonitor.isWorking()) {
            workStatusMonitor.foregroundPreWork()
            IndexProgressHelper.clearAll()
            workStatusMonitor.setForegroundOngoing(true)
            IndexCheckManager.indexCreateComplete = false
            DmpSettings.setBoolean("DmpIndexCreateComplete", false)

            // 通知SDK索引状态：开始索引
            try {
                callback?.onResult(-8, "start Index", null)
            } catch (e: DeadObjectException) {
                DmpLog.report("AiAskCreateIndexActivity", "can not notify sdk")
            }


        }
        // This runs on every call, whether or not the reset ran. isAiAsk is true here, where
        // CreateIndexActivity sends false.
        val intent = Intent(this, DMPService::class.java)
        intent.putExtra("workType", "FOREGROUND_WORK_WITH_FREEZE_DISPATCH")
        intent.putExtra("isAiAsk",true)
        startService(intent)
        DmpSettings.setBoolean("ForegroundOCRService",true)
        DmpSettings.setBoolean("DmpVectorLaterCreate", true)
        BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900001, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptEdgeToEdge()
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)
        val bundle = intent.getBundleExtra("indexData")
        // Null when the bundle or binder is missing. Every use is null-safe.
        callback = IApiCallback.Stub.asInterface(bundle?.getBinder("doIndex"))
        // -1 means the dialog flow. 0 checks the storage permission and 1 checks the notification
        // and calendar permissions. Any other value finishes without showing anything.
        val special = intent.getIntExtra("isSpecialPermission", -1)
        if(special!= -1){
            specialPermissionMode=true
            if(special==0){
                // Lists the storage permission only when all-files access is off, so an empty list
                // means nothing is left to ask for.
                val needRequest=collectUngrantedPermissions(true)
                if (needRequest.isNotEmpty()) {
                    // All-files access is granted in Settings, not through a runtime request.
                    startActivityForResult(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")), permissionRequestCode)
                }else{
                   //回调告知
                try {
                    // Reports to the static sdkCallback, not to the bundle callback, because
                    // launch supplies no indexData bundle.
                    sdkCallback?.onResult(0, "dmp permission has granted", null)
                } catch (e: DeadObjectException) {
                    DmpLog.report("AiAskCreateIndexActivity", "remote error")
                }
                finish()
                }
                // Returning here skips the dialog and the notification request that the no-extra
                // mode uses.
                return
            }
            else if(special==1){
                // Example: notifications granted and calendar not gives a list of just
                // READ_CALENDAR, so only that permission is requested.
                val needRequest=collectUngrantedPermissions(false)
                if (needRequest.isNotEmpty()) {
                    requestPermissions(needRequest.toTypedArray(), permissionRequestCode)
                }else{
                    //回调告知
                    try {
                        sdkCallback?.onResult(0, "dmp permission has granted", null)
                    } catch (e: DeadObjectException) {
                        DmpLog.report("AiAskCreateIndexActivity", "remote error")
                    }
                    finish()
                }
                return
            }
            finish()
            return
        }
        // The dialog and the notification permission request are started together.
        showDialog()
        requestNotificationPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The dialog flow's notification request uses the same code, so its result is ignored
        // here.
        if (requestCode!= permissionRequestCode || !specialPermissionMode) return
        // Only the first grant result decides the outcome. onActivityResult always passes a single
        // entry.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 权限已授予
            try {
                // A grant and a denial both call onResult with 0, so the receiver has to read
                // errorCode in the bundle to tell them apart.
                sdkCallback?.apply {
                    val bundle = Bundle().apply {
                        putInt("errorCode", 0)
                        putString("errorMsg", "dmp permission granted")
                    }
                    onResult(0, "dmp permission granted", bundle)
                }
            } catch (e: DeadObjectException) {
                DmpLog.report("AiAskCreateIndexActivity", "remote error")
            }
        } else {
            // 权限被拒绝
            //记录拒绝标识
            DmpSettings.setInt("DmpPermissionNoGrant",NO_GRANT)
            // The denial flag above is written before the callback, so it is stored even if the
            // remote side is gone.
            try {
                sdkCallback?.apply {
                    val bundle = Bundle().apply {
                        // -7, the readiness check's code for a missing permission, tells the
                        // denial from the grant's 0.
                        putInt("errorCode", -7)
                        putString("errorMsg", "dmp permission not granted")
                    }
                    onResult(0, "dmp permission not granted", bundle)
                }
            }catch (e:DeadObjectException){
                DmpLog.report("AiAskCreateIndexActivity", "remote error")
            }
        }
        if(specialPermissionMode){
            finish()
        }
    }

    /**
     * Back from the all-files access Settings page, which returns no result: the access is read
     * again and reported as a permission result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: the user enables access in Settings, isExternalStorageManager returns true, the
        // list is empty, and GRANTED is forwarded with the same request code, which reports the
        // grant and finishes.
        val result = if (collectUngrantedPermissions(true).isEmpty()) PackageManager.PERMISSION_GRANTED
            else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(requestCode, storagePermissions.toTypedArray(), intArrayOf(result))
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends the activity and removes its task, so the dialog does not stay
        // behind in recents. The storage mode stays while its Settings page is open.
        if (intent.getIntExtra("isSpecialPermission", -1) != 0) finishAndRemoveTask()
    }

    /**
     * Runs when the dialog's later button is pressed. Like analysisNow, it sets
     * DmpVectorLaterCreate.
     */
    fun onUserCancelIndex() {
        WorkStatusMonitor.setForegroundOngoing(false)
        // 通知SDK：用户取消了索引
        try {
            callback?.onResult(-2, "user cancel index", null)
        } catch (e: DeadObjectException) {
            DmpLog.report("AiAskCreateIndexActivity", "can not notify sdk")
        }
        DmpSettings.setBoolean("DmpVectorLaterCreate", true)
        BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900002, null))
    }

    companion object {
        /**
         * Static, so it outlives the activity instance and is replaced on each launch call. When
         * it is null, permission results are dropped and the activity still finishes.
         */
        private var sdkCallback: IApiCallback? = null

        fun setSdkCallback(callback: IApiCallback?) {
            sdkCallback = callback
        }

        /**
         * 启动 AiAskCreateIndexActivity
         * @param callback SDK 回调，用于通知权限申请结果
         */
        fun launch(isUsm: Int, callback: IApiCallback?) {
            val context = ContextUtils.getContext()
            val intent = Intent(context, AiAskCreateIndexActivity::class.java)
            // Needed because the application context is not an activity and cannot start one in an
            // existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("isSpecialPermission",isUsm)
            setSdkCallback(callback)
            context.startActivity(intent)
        }

    }

    /**
     * Uses the same request code as the special modes. The result is ignored because
     * specialPermissionMode stays false in the dialog flow.
     */
    fun requestNotificationPermission() {
        //权限申请
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                permissionRequestCode
            )
        }

    }

    /**
     * Runtime permissions are checked against the ContextUtils context, not against this activity.
     */
    fun isPermissionGranted(permission: String): Boolean {
        // All-files access is an app-op, not a runtime grant.
        if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) return Environment.isExternalStorageManager()
        return (ContextCompat.checkSelfPermission(
            ContextUtils.getContext(),
            permission
        )
                == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Each button ends the task,
     * and the dismiss listener calls finishAndRemoveTask again.
     */
    fun showDialog() {
        val isUpgrade = intent.getBooleanExtra("isUpgrade", false)
        COUIAlertDialogBuilder(this)
            .setTitle(R.string.ai_create_index_title)
            .setMessage(if (isUpgrade) R.string.ai_model_update else R.string.ai_create_index_content)
            .setPositiveButton(R.string.ai_create_index_analysis_now, { dialog, _ ->
                analysisNow()
                dialog.dismiss()
                finishAndRemoveTask()
            }, true)
            .setNegativeButton(R.string.ai_create_index_analysis_later) { dialog, _ ->
                onUserCancelIndex()
                dialog.dismiss()
                finishAndRemoveTask()
            }
            .setCancelable(false)
            .setOnDismissListener {
                finishAndRemoveTask()
            }
            .show()
    }

        /**
         * Returns the missing permissions in set order and an empty list when all are granted.
         * true selects the storage set and false selects the notification and calendar set.
         */
        fun collectUngrantedPermissions(isUsmScene:Boolean): List<String> {
            return ArrayList<String>().apply {
                if (isUsmScene){
                    for (p in storagePermissions) if (!isPermissionGranted(p)) add(p)
                }else{
                    for (p in dmpPermissions) if (!isPermissionGranted(p)) add(p)

                }
            }
        }
    }
