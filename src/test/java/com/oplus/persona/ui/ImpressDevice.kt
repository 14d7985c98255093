package com.oplus.persona.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.oplus.persona.business.InitializerProvider
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.ui.impress.AIImpressActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device's part for the memory screens: switches on, a network up, the persona process started. */
internal object ImpressDevice {
    val app get() = RuntimeEnvironment.getApplication()

    fun start() {
        // the app's own start writes settings on its threads: the test's writes wait for it
        com.oplus.oss.initialization.AppInitializer.getInstance().waitForAppReady()
        AppContextHolder.setAppContext(app)
        Settings.System.putInt(app.contentResolver, "key_com_oplus_deepthinker", 1)
        Settings.System.putInt(app.contentResolver, "oplus.persona.key.app_switch", 1)
        // The user has agreed to the memory data source (no agreement dialog).
        Settings.System.putInt(app.contentResolver, "enable_persona_com.oplus.aimemory", 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // A network is up, though the cloud behind it cannot be reached.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Robolectric.setupContentProvider(InitializerProvider::class.java)
    }

    /** The user's account on the device, with its token. */
    fun signIn(ssoid: String) {
        val account = Account(ssoid, "com.platform.usercenter.account")
        shadowOf(AccountManager.get(app)).addAccount(account)
        AccountManager.get(app).setAuthToken(account, "access_token", "token-$ssoid")
    }

    /** Memories kept for the user in the app's memory_impress.db. */
    fun store(user: String, vararg memories: Pair<Long, String>) = runBlocking {
        val dao = MemoryDatabase.getInstance(app).memoryDao()
        dao.insertUserBehavior(UserBehaviorEntity(accountId = user, lastMemoryAccess = 1L))
        dao.replaceAllMemories(user, memories.map { (id, text) ->
            MemoryEntity(memoryId = id, accountId = user, content = text, primaryCategory = "life",
                secondCategory = "", secondCategoryEmoji = "", updateTime = id)
        })
    }

    /** Opens the archive as the persona setting page does. */
    fun openArchive(): AIImpressActivity {
        val controller = Robolectric.buildActivity(AIImpressActivity::class.java,
            Intent(app, AIImpressActivity::class.java).putExtra("request_process", "persona.setting"))
        controller.get().setTheme(com.support.appcompat.R.style.Theme_COUI_Main)
        return controller.setup().get()
    }

    fun advance() = ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)

    /** Runs the main looper while the background threads work, until the condition holds. */
    fun await(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            advance()
            Thread.sleep(20)
        }
        assertTrue("condition not met in time", condition())
    }
}
