package com.oplus.oss.config

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import com.oplus.oss.common.thread.BackgroundExecutor
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.config.rus.RUSReceiver
import com.oplus.oss.server.config.ExternalConfigManager
import org.json.JSONObject
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class ConfigLoadTest {

    /** The ROM update provider: one row of app_dmp_config, newer than the bundled RUSConfig.json. */
    class RomUpdateProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("version", "xml"))
            if (args?.get(0) == "app_dmp_config" && args[1].toInt() < ROW_VERSION) cursor.addRow(arrayOf<Any>(ROW_VERSION, rowXml))
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        ContextUtils.attachContext(RuntimeEnvironment.getApplication())
    }

    @Test
    fun ossAndWorkConfigLoadFromAssets() {
        val oss = OSSConfig.getInstance()
        // SupportResources ids are the list positions: "dmp" 0, ..., "file" 4
        assertEquals(0, oss.getResourceId("dmp"))
        assertEquals("file", oss.getResource(4))
        assertEquals(4, ConfigManager.getInstance().getResourceId("file"))
        assertEquals(OSSConfig.INVALID_RESOURCE, oss.getResource(999))
        assertTrue(oss.maxSearchVersionSupported() > 0)

        // calendar has no WorkConfig of its own, so it takes the default WorkConfig.json values
        val work = ConfigManager.getInstance().getWorkConfig("calendar")
        assertNotNull(work)
        assertEquals(100000, work.limit)
        assertEquals(200, work.queryBatch)
        assertNotNull(work.getEvent("initResource"))
    }

    @Test
    fun rusBroadcastStoresAndAppliesTheNewerProviderConfig() {
        val app = RuntimeEnvironment.getApplication()
        val assetVersion = JSONObject(JsonFileReader.readAssetFile("RUSConfig.json")).getInt("version")
        assertTrue(RUSManager.getInstance().rusConfig.version >= assetVersion)
        // the manager's own refresh after loading runs in the background; the row is for the broadcast
        val pool = BackgroundExecutor.getExecutor() as ThreadPoolExecutor
        val idle = System.currentTimeMillis() + 5000
        while (pool.activeCount > 0 && System.currentTimeMillis() < idle) Thread.sleep(20)
        assertFalse(ConfigManager.getInstance().isResourceBlocked("calendar"))
        val topK = OSSConfig.getInstance().aiSearchTopK
        rowXml = JSONObject(JsonFileReader.readAssetFile("RUSConfig.json")).apply {
            put("version", ROW_VERSION)
            put("blockLists", JSONArray().put(JSONObject().put("name", "calendar").put("ranges", JSONArray().put("0, 2147483647"))))
            getJSONObject("aiSearch").put("aiAskEnable", false)
                .getJSONObject("AiSearchSettings").put("AiSearchTopK", topK + 5)
        }.toString()
        Robolectric.buildContentProvider(RomUpdateProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.oplus.romupdate.provider.db" })

        RUSReceiver().onReceive(app, Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
            .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", arrayListOf("app_dmp_config")))

        // aiAskEnable false is stored inverted: the AI ask disable flag becomes 1 (written last)
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && Settings.System.getInt(app.contentResolver, DISABLE, -1) != 1) Thread.sleep(20)
        assertEquals(1, Settings.System.getInt(app.contentResolver, DISABLE, -1))
        // the running app uses the new config at once: calendar is blocked, TopK is the new one
        assertTrue(ConfigManager.getInstance().isResourceBlocked("calendar"))
        assertEquals(topK + 5, OSSConfig.getInstance().aiSearchTopK)
        // the newer config and its RUS version are kept in the manager's "RUSConfig" preferences
        val prefs = RUSManager::class.java.getDeclaredField("mPrefs").apply { isAccessible = true }
            .get(RUSManager.getInstance()) as SharedPreferences
        assertEquals(ROW_VERSION, prefs.getInt("rus_version", -1))
        assertEquals(ROW_VERSION, JSONObject(prefs.getString("app_dmp_config", null)!!).getInt("version"))
    }

    @Test
    fun externalResourcesKeepTheirIdsAfterARestart() {
        val manager = ExternalConfigManager()
        // two apps register a resource each, memo first; the restart reads them back in its own order
        for (resource in listOf("com.example.notes#memo", "com.example.shop#orders")) {
            manager.saveConfig(resource, "{\"indexerVersion\":1,\"fields\":[]}")
            manager.allocateResourceId(resource)
        }
        assertEquals(manager.resourceIds, ExternalConfigManager().resourceIds)
    }

    companion object {
        const val ROW_VERSION = 100
        const val DISABLE = "com.oplus.dmp.aiask.disable"
        @Volatile var rowXml = ""
    }
}
