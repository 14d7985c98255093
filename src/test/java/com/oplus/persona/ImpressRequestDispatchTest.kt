package com.oplus.persona

import com.oplus.persona.business.engine.impress.data.behavior.transfer.RequestTransferData
import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData
import com.oplus.persona.business.engine.impress.processor.request.handler.ModificationRequestHandler
import com.oplus.persona.business.engine.impress.processor.request.handler.RequestHandlerFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpressRequestDispatchTest {

    @Test
    fun exposureUpdateReachesTheModificationHandler() = runBlocking {
        val request = RequestTransferData(
            userId = "u1", userToken = "t", accountDeviceId = "d",
            updateData = UpdateImpressData(exposureTime = 5000L), updateMode = 4,
            appPackageName = "com.oplus.dmp", requestID = "r1"
        )
        val handler = RequestHandlerFactory.create(request.updateMode)
        assertTrue(handler is ModificationRequestHandler)

        val result = handler.handle(request)!!
        assertEquals("u1", result.userId)
        assertEquals("r1", result.modifyMemoryRequestId)
        assertEquals(5000L, result.exposureTime)
    }
}
