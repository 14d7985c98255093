package com.oplus.persona.ui

import com.oplus.persona.aiengine.R
import com.oplus.persona.ui.ImpressDevice.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AIImpressSignedOutTest {

    @Test
    fun withNoAccountOnTheDeviceTheArchiveReportsTheFailedSignInAndCloses() {
        ImpressDevice.start()
        val activity = ImpressDevice.openArchive()
        await { activity.isFinishing }
        assertEquals(ImpressDevice.app.getString(R.string.impress_memory_login_fail), ShadowToast.getTextOfLatestToast())
    }
}
