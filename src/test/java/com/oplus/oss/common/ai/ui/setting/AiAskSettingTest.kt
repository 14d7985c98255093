package com.oplus.oss.common.ai.ui.setting

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.AiAskCreateIndexActivity
import com.oplus.oss.R
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.service.ShadowAllFilesAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class AiAskSettingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ContextUtils.attachContext(app)
    }

    private fun <T : AppCompatActivity> open(type: Class<T>): T {
        val controller = Robolectric.buildActivity(type)
        controller.get().setTheme(R.style.Settings_PreferenceActivityBaseTheme)
        val activity = controller.setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun openSettingsSwitch(): COUISwitchPreference {
        val activity = open(AiAskSettingActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.layout_base)
                as AiAskSettingActivity.AISearchSettingFragment
        return fragment.findPreference("key_dmp_ai_search")!!
    }

    @Test
    fun settingsScreenShowsTheSwitchOffBeforeAgreement() {
        val switch = openSettingsSwitch()
        assertTrue(switch.isVisible)
        assertTrue(switch.isEnabled)
        assertFalse(switch.isChecked)
    }

    @Test
    fun eachSettingsScreenShowsItsOwnTitle() {
        val titles = mapOf(
            AiAskSettingActivity::class.java to R.string.ai_search,
            AiAskSettingNewActivity::class.java to R.string.ai_search,
            AiAskAboutActivity::class.java to R.string.search_about,
            AiAskPrivacyActivity::class.java to R.string.privacy,
            AiAskResourceActivity::class.java to R.string.ai_search
        )
        for ((type, title) in titles) {
            val activity = open(type)
            assertEquals(type.simpleName, app.getString(title), activity.findViewById<Toolbar>(R.id.toolbar).title)
        }
    }

    @Test
    fun settingsGuideShowsPictureAndTip() {
        val pager = open(AiAskSettingActivity::class.java).findViewById<ViewPager2>(R.id.ai_viewpager)
        val tip = pager.findViewById<TextView>(R.id.text)
        val picture = pager.findViewById<android.view.View>(R.id.icon)
        val pagerAt = IntArray(2).also { pager.getLocationInWindow(it) }
        val tipAt = IntArray(2).also { tip.getLocationInWindow(it) }
        assertTrue(picture.height > 0 && tip.height > 0)
        // the tip lies wholly inside the pager, under the picture
        assertTrue(tipAt[1] + tip.height <= pagerAt[1] + pager.height)
    }

    @Test
    fun agreeingTheUserNoticeTurnsAiAskOn() {
        var result = -1
        val callback = object : IApiCallback.Stub() {
            override fun onResult(code: Int, msg: String?, data: Bundle?) { result = code }
        }
        val intent = Intent(app, AiAskAuthorizeActivity::class.java)
            .putExtra("authData", Bundle().apply { putBinder("doAIAskAuth", callback) })
        val controller = Robolectric.buildActivity(AiAskAuthorizeActivity::class.java, intent)
        controller.get().setTheme(R.style.DialogActivity)
        controller.setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(0, result)
        assertTrue(AISearchSettingData.getUseAuthorization(false))
        assertTrue(AISearchSettingData.getUserAgreeAgreement(false))
        // authorised, asked and collecting: the settings screen now shows the switch on
        assertTrue(openSettingsSwitch().isChecked)
    }

    /** The permission screen's storage mode: all-files access is asked for in Settings and read back on return. */
    @Test
    @Config(shadows = [ShadowAllFilesAccess::class])
    fun storageModeAsksForAllFilesAccessInSettings() {
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // not yet granted, as on a fresh install
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            AppOpsManager.MODE_DEFAULT)
        val replies = mutableListOf<String?>()
        AiAskCreateIndexActivity.launch(0, object : IApiCallback.Stub() {
            override fun onResult(code: Int, msg: String?, data: Bundle?) { replies.add(msg) }
        })
        val screen = Robolectric.buildActivity(AiAskCreateIndexActivity::class.java,
            shadowOf(app).nextStartedActivity).setup()
        val settings = shadowOf(screen.get()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        screen.pause().stop() // Settings covers the screen while the user grants the access
        assertFalse(screen.get().isFinishing)
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
            AppOpsManager.MODE_ALLOWED)
        shadowOf(screen.get()).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("dmp permission granted"), replies)
        assertTrue(screen.get().isFinishing)
    }

    /** The permission screen's runtime mode: a denied request comes back with a code apart from a grant's. */
    @Test
    fun runtimeModeReportsADeniedPermissionByCode() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALENDAR)
        val codes = mutableListOf<Int?>()
        AiAskCreateIndexActivity.launch(1, object : IApiCallback.Stub() {
            override fun onResult(code: Int, msg: String?, data: Bundle?) { codes.add(data?.getInt("errorCode")) }
        })
        val screen = Robolectric.buildActivity(AiAskCreateIndexActivity::class.java,
            shadowOf(app).nextStartedActivity).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        // the user denies both
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf(-7), codes)
        assertTrue(screen.get().isFinishing)
    }
}
