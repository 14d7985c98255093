package com.oplus.persona.ui

import androidx.activity.viewModels
import com.oplus.persona.ui.ImpressDevice.await
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel
import com.oplus.persona.ui.impress.viewmodel.LoginState
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIImpressNewUserTest {

    @Test
    fun signedInUserWithNothingStoredYetGetsAnOpenArchive() {
        ImpressDevice.start()
        ImpressDevice.signIn("1003")
        val activity = ImpressDevice.openArchive()
        val model = activity.viewModels<AIImpressViewModel>().value
        // The user has no row in memory_impress.db: the archive observes the missing row as null.
        await { model.accountData.value != null }
        repeat(10) { ImpressDevice.advance() }
        assertTrue(model.loginStateFlow.value is LoginState.LoginSuccessState)
        assertFalse(activity.isFinishing)
    }
}
