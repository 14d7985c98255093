package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;

import com.oplus.oss.bussiness.framework.IndexDispatchTest;
import com.oplus.oss.common.ai.ability.SearchClientHolder;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter;
import com.oplus.oss.enginecore.storageengine.utils.VectorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Notes indexed through IndexProvider get their chunks and vectors through the app's createVector work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAiAskDevice.class, ShadowNotesApp.class, ShadowAllFilesAccess.class})
public class NoteVectorsTest {

    @Test
    public void createVectorStoresTheNotesVectorsAndARecallFindsTheNote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IndexDispatchTest.startApp(app);
        shadowOf(ContextUtils.getContext().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        Robolectric.setupContentProvider(IndexDispatchTest.PlatformIndexProvider.class, "com.oplus.dmp.index");
        Robolectric.setupContentProvider(DMPBinderAiAskTest.ThreeNotesProvider.class, "com.coloros.note.notesprovider");
        DMPBinderAiAskTest.userAgrees(app);
        Uri index = Uri.parse("content://com.oplus.dmp.index");

        assertEquals(0, app.getContentResolver().call(index, "initResource", DMPBinderAiAskTest.NOTE, new Bundle()).getInt("code"));
        DMPBinderAiAskTest.runQueuedWorks(app);
        assertEquals(0, app.getContentResolver().call(index, "createVector", DMPBinderAiAskTest.NOTE, new Bundle()).getInt("code"));
        DMPBinderAiAskTest.runQueuedWorks(app);

        int resId = ConfigManager.getInstance().getResourceId(DMPBinderAiAskTest.NOTE);
        assertEquals(3, VectorTableAdapter.Companion.countVectors(resId, false));

        // the vector recall: the stored chunk vector closest to the query's embedding
        float[] query = SearchClientHolder.INSTANCE.getSearchClient().embedding("holiday", false, 0).getVector();
        int best = -1;
        float bestScore = -2f;
        try (Cursor rows = VectorTableAdapter.Companion.queryVectorRows(resId, false,
                new String[]{"chunkID", "embedding"}, 0, Integer.MAX_VALUE)) {
            while (rows.moveToNext()) {
                float score = VectorUtils.Companion.cosineSimilarityNativeNeon(query, rows.getBlob(1), query.length);
                if (score > bestScore) {
                    bestScore = score;
                    best = rows.getInt(0);
                }
            }
        }
        int docId = 0;
        while (!ChunkInfoTableAdapter.INSTANCE.getChunkIdsByDocIds(resId, new int[]{docId}).contains(best)) {
            docId++;
        }
        ChunkOnFieldConfig chunkText = ConfigManager.getInstance().getChunkconfig(resId).getChunkOnFieldConfig("chunkText");
        assertEquals("Holiday", chunkText.getGetProcessor().getValue(chunkText, resId, docId, best));
    }
}
