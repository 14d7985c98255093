package com.oplus.persona.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.R
import com.oplus.persona.ui.ImpressDevice.await
import com.oplus.persona.ui.impress.UpdateImpressActivity
import com.oplus.persona.ui.impress.viewmodel.AIImpressViewModel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateImpressActivityTest {

    @Test
    fun updateScreenListsTheMemoriesItIsGiven() {
        ImpressDevice.start()
        ImpressDevice.signIn("1002")
        ImpressDevice.store("1002", 21L to "喜欢喝茶", 22L to "每天跑步", 23L to "爱读小说")
        // The archive, from which the update screen is opened, signs the user in.
        val archive = ImpressDevice.openArchive()
        await { archive.viewModels<AIImpressViewModel>().value.accountData.value != null }

        val controller = Robolectric.buildActivity(UpdateImpressActivity::class.java,
            Intent(ImpressDevice.app, UpdateImpressActivity::class.java).putExtra("memory_ids", longArrayOf(21L, 23L)))
        controller.get().setTheme(com.support.appcompat.R.style.Theme_COUI_Main)
        val list = controller.setup().get().findViewById<RecyclerView>(R.id.rv_update_impress)
        await { texts(list).containsAll(listOf("喜欢喝茶", "爱读小说")) }
        assertTrue("每天跑步" !in texts(list))
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
