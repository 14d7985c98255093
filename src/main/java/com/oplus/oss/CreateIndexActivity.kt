/*
 * Shows the create-index dialog for the non-AI-ask path. Analyse now marks foreground work as
 * ongoing and starts DMPService with FOREGROUND_WORK. Later clears that mark. Both paths set
 * DmpVectorLaterCreate and submit an event before the dismiss listener finishes the activity. The
 * notification permission is requested alongside the dialog. The companion's launch also serves as
 * the entry point for AiAskCreateIndexActivity's dialog mode.
 */
package com.oplus.oss

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.oss.bussiness.framework.WorkStatusMonitor
import com.oplus.oss.common.eventtrack.BuriedManager
import com.oplus.oss.common.eventtrack.BuriedModel
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.service.DMPService

/**
 * 创建索引弹窗
 */
class CreateIndexActivity : AppCompatActivity() {
    /**
     * Used only for the notification request. This class does not handle the permission result.
     */
    private val permissionRequestCode = 1

    /**
     * 适配全面屏：底部留出导航栏高度
     */
    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.decorView.setOnApplyWindowInsetsListener { v, insets ->
            val bottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            window.decorView.setPadding(0, 0, 0, bottomInset)
            insets
        }
    }

    /**
     * Starts the service without checking whether work is already running and without resetting
     * index progress.
     */
    private fun analysisNow() {
        WorkStatusMonitor.setForegroundOngoing(true)
        val intent = Intent(this, DMPService::class.java)
        intent.putExtra("workType", "FOREGROUND_WORK")
        intent.putExtra("isAiAsk",false)
        startService(intent)
        DmpSettings.setBoolean("DmpVectorLaterCreate", true)
        BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900001, null))
    }

    private fun onDialogCancelled() {
        WorkStatusMonitor.setForegroundOngoing(false)
        DmpSettings.setBoolean("DmpVectorLaterCreate", true)
        BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900002, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptEdgeToEdge()
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)
        showDialog()
        requestNotificationPermission()
    }

    private fun requestNotificationPermission() {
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
     * With setCancelable(false), only the two buttons dismiss the dialog, and every dismissal
     * finishes the activity.
     */
    private fun showDialog() {
        val isUpgrade = intent.getBooleanExtra("isUpgrade", false)
        COUIAlertDialogBuilder(this)
            .setTitle(R.string.dialog_create_index_title)
            .setMessage(if (isUpgrade) R.string.dialog_create_index_new_model else R.string.dialog_create_index_content)
            .setPositiveButton(R.string.dialog_create_index_analysis_now, { dialog, _ ->
                analysisNow()
                dialog.dismiss()
            }, true)
            .setNegativeButton(R.string.dialog_create_index_analysis_later) { dialog, _ ->
                onDialogCancelled()
                dialog.dismiss()
            }
            .setCancelable(false)
            .setOnDismissListener {
                finish()
            }
            .show()
    }

    companion object {

        /**
         * isAiAsk picks the target activity. The bundle is sent as "indexData", where
         * AiAskCreateIndexActivity reads its "doIndex" binder. The default null leaves that
         * activity's callback null.
         */
        fun launch(isUpgrade: Boolean, isAiAsk: Boolean, bundle: Bundle? = null) {
            val context = ContextUtils.getContext()
            var intent: Intent?=null
            if(isAiAsk){
                intent = Intent(context, AiAskCreateIndexActivity::class.java)
            }else{
                intent = Intent(context, CreateIndexActivity::class.java)
            }
            // Needed because the application context is not an activity and cannot start one in an
            // existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("isUpgrade", isUpgrade)
            intent.putExtra("indexData", bundle)
            context.startActivity(intent)
        }
    }
}
