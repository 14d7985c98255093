package com.oplus.oss.route

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.garberex.appcompat.button.COUIButton
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.route.thirdapp.ThirdAppFileRouteActivity
import com.oplus.oss.service.DMPBinder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** A search result card is opened through the binder's "abilityRoute" with the result's "method". */
@RunWith(RobolectricTestRunner::class)
class AbilityRouteTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Bundle>()
    private val callback = object : IApiCallback.Stub() {
        override fun onResult(code: Int, msg: String?, data: Bundle?) { results.add(data!!) }
    }

    @Before
    fun setUp() {
        ContextUtils.attachContext(app)
    }

    private fun installApp(pkg: String, filter: IntentFilter) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun route(vararg extras: Pair<String, Any?>): Intent? {
        DMPBinder().apiCall("abilityRoute", bundleOf("caller" to "com.android.launcher", *extras), callback)
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun fileResultOpensTheDocumentsReader() {
        installApp("andes.oplus.documentsreader", IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
        val uri = "content://com.android.externalstorage.documents/document/primary%3ADocuments%2Freport.pdf"
        val intent = route("method" to "FILE", "uri" to uri, "highlight_words" to arrayListOf("", "budget"))!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(uri, intent.dataString)
        assertEquals("application/pdf", intent.type)
        assertEquals("andes.oplus.documentsreader", intent.`package`)
        // the first non-blank highlight word is sent as index info
        assertEquals("budget", JSONObject(intent.getStringExtra("index_info")!!).getString("content"))
    }

    @Test
    fun fileReferenceWithoutAPathOpensItsUri() {
        installApp("andes.oplus.documentsreader", IntentFilter(Intent.ACTION_VIEW).apply { addDataType("application/pdf") })
        val uri = "content://com.android.externalstorage.documents/document/primary%3ADocuments%2Freport.pdf"
        // a file reference with its uri and no absolute path
        FileRoute.routeResult(mapOf("id" to uri), false)
        ShadowLooper.idleMainLooper()
        assertEquals(uri, shadowOf(app).nextStartedActivity?.dataString)
    }

    @Test
    fun noteResultOpensTheNoteApp() {
        installApp("com.coloros.note", IntentFilter("com.oplus.note.action.OPEN_NOTE"))
        val intent = route("method" to "NOTE", "local_id" to "note-7", "highlight_words" to arrayListOf("trip"))!!
        assertEquals("com.oplus.note.action.OPEN_NOTE", intent.action)
        assertEquals("com.coloros.note", intent.`package`)
        assertEquals("note-7", intent.getStringExtra("guid"))
        assertEquals(1, intent.getIntExtra("NoteDetailType", 0))
        assertEquals(arrayListOf("trip"), intent.getStringArrayListExtra("highlight_words"))
        // another caller than the note app restarts the note app's task
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun thirdAppFileAsksThenOpensTheAppWithTheNameCopied() {
        installApp("com.tencent.mm", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val intent = route("method" to "THIRD_APP_FILE", "pkg" to "com.tencent.mm", "file_name" to "budget.xlsx")!!
        assertEquals(ThirdAppFileRouteActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(ThirdAppFileRouteActivity::class.java, intent).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirm is COUIButton)
        confirm.performClick()
        ShadowLooper.idleMainLooper()

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("budget.xlsx", clipboard.primaryClip!!.getItemAt(0).text)
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("com.tencent.mm", launched.component!!.packageName)
        assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownMethodOpensNothingAndUnknownApiIsRefused() {
        assertNull(route("method" to "WEATHER"))
        assertEquals(0, results.size)

        DMPBinder().apiCall("noSuchApi", bundleOf("caller" to "com.android.launcher"), callback)
        assertEquals(-6, results.single().getInt("errorCode"))
        assertEquals("api name no supported", results.single().getString("errorMsg"))
    }
}
