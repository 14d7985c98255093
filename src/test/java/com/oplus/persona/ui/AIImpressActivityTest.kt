package com.oplus.persona.ui

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.bottomnavigation.COUINavigationView
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.engine.impress.data.database.MemoryDatabase
import com.oplus.persona.business.engine.impress.data.database.MemoryEntity
import com.oplus.persona.ui.ImpressDevice.advance
import com.oplus.persona.ui.ImpressDevice.await
import com.oplus.persona.ui.impress.viewholder.MemoryViewHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AIImpressActivityTest {

    @Test
    fun archiveListsTheSignedInUsersMemoriesAndDeletesTheChosenOne() {
        ImpressDevice.start()
        ImpressDevice.signIn("1001")
        ImpressDevice.store("1001", 11L to "喜欢喝茶", 12L to "每天跑步", 13L to "爱读小说")
        val activity = ImpressDevice.openArchive()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_content)
        await { list.shown() == setOf("喜欢喝茶", "每天跑步", "爱读小说") }

        // edit, choose one, delete, confirm
        advance()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_edit, 0)
        await { list.holders().isNotEmpty() && list.holders().all { it.selectable } }
        list.holders().first { it.currentItem!!.content == "每天跑步" }.itemView.performClick()
        val bottomBar = activity.findViewById<COUINavigationView>(R.id.bottom_bar)
        await { bottomBar.getChildAt(0).isEnabled }
        // The page takes one tap per 200 ms.
        Thread.sleep(250)
        advance()
        bottomBar.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()

        await { list.shown() == setOf("喜欢喝茶", "爱读小说") }
        val stored = runBlocking { MemoryDatabase.getInstance(ImpressDevice.app).memoryDao().getMemories() }
        assertEquals(listOf(11L, 13L), stored.map { it.memoryId }.sorted())
    }

    @Test
    fun archiveShowsAMemoryWithSpacesAsWritten() {
        ImpressDevice.start()
        ImpressDevice.signIn("1003")
        ImpressDevice.store("1003", 31L to "I like green tea")
        val activity = ImpressDevice.openArchive()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view_content)
        await { list.shown() == setOf("I like green tea") }

        val text = list.holders().single().itemView.findViewById<TextView>(R.id.tv_memory).text
        assertEquals("I like green tea", text.toString())
    }

    @Test
    fun archiveAtTheMemoryLimitScrollsToTheNewMemoryWhenTheListChanges() {
        ImpressDevice.start()
        ImpressDevice.signIn("1004")
        // 50 memories, the limit, so the full tip row heads the list; the 31st is new.
        ImpressDevice.store("1004", *(1L..50L).map { it to "记忆$it" }.toTypedArray())
        val dao = MemoryDatabase.getInstance(ImpressDevice.app).memoryDao()
        fun edit(change: (MemoryEntity) -> MemoryEntity) = runBlocking { dao.replaceAllMemories("1004", dao.getMemories().map(change)) }
        edit { if (it.memoryId == 31L) it.copy(status = MemoryEntity.STATUS_NEW) else it }
        val list = ImpressDevice.openArchive().findViewById<RecyclerView>(R.id.recycler_view_content)
        await { list.holders().isNotEmpty() }
        repeat(5) { advance() }

        // Another memory changes while the archive is open: the list scrolls to the new one again.
        edit { if (it.memoryId == 1L) it.copy(content = "记忆1 改") else it }
        val layout = list.layoutManager as LinearLayoutManager
        await {
            val lastRow = list.findViewHolderForAdapterPosition(layout.findLastCompletelyVisibleItemPosition())
            (lastRow as? MemoryViewHolder)?.currentItem?.content == "记忆31"
        }
    }

    private fun RecyclerView.holders() =
        (0 until childCount).map { getChildViewHolder(getChildAt(it)) }.filterIsInstance<MemoryViewHolder>()

    private fun RecyclerView.shown() = holders().map { it.currentItem!!.content }.toSet()
}
