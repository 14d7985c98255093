package com.oplus.persona

import android.os.Bundle
import android.provider.Settings
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.business.InitializerProvider
import com.oplus.persona.business.engine.PersonaAICommandProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonaProcessTest {

    @Test
    fun updateCommandReachesTheImpressEngineAfterProcessInit() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.System.putInt(resolver, "key_com_oplus_deepthinker", 1)
        Settings.System.putInt(resolver, "oplus.persona.key.app_switch", 1)
        // The persona process starts with InitializerProvider: DI modules, then engines.
        Robolectric.setupContentProvider(InitializerProvider::class.java)

        val result = Robolectric.setupContentProvider(PersonaAICommandProvider::class.java).call(
            "update", null,
            Bundle().apply {
                putString("engineId", EngineType.AI_IMPRESS_ENGINE.engineId)
                putString("user_id", "u1")
                putString("user_token", "t")
                putString("account_device_id", "d")
                putInt("updateMode", 4)
            }
        )!!
        assertTrue(result.getBoolean("call_result_state"))
    }
}
