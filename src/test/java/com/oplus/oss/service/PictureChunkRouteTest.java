package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.oss.initialization.AppInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A picture result card's chunk route (the binder's abilityChunkRoute, dataType Picture): the picture is not in
 * the app's index, so its reference is looked up in the gallery's own search (the bypass search).
 */
@RunWith(RobolectricTestRunner.class)
public class PictureChunkRouteTest {
    static final List<String> searched = new ArrayList<>();

    /** The gallery's smart-search provider, holding one photo. */
    public static class GallerySearchProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, android.os.CancellationSignal signal) {
            searched.add(uri.getLastPathSegment() + ":" + args.getString("selection"));
            MatrixCursor cursor = new MatrixCursor(new String[]{"media_id", "mime_type", "datetaken"});
            cursor.addRow(new Object[]{"123", "image/jpeg", "1700000000000"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's media store, holding that photo's file. */
    public static class MediaStoreProvider extends GallerySearchProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if (uri.getLastPathSegment().equals("123")) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pictureChunkMapsToItsPictureWhichItsRouteOpensInTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.getInstance().waitForAppReady();
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.coloros.gallery3d";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = gallery.packageName;
        gallery.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gallery);
        ComponentName viewer = new ComponentName(gallery.packageName, "com.coloros.gallery3d.Viewer");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, view);
        Robolectric.setupContentProvider(GallerySearchProvider.class, "com.open.gallery.smart.provider");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MediaStoreProvider.path = folder.newFile("IMG_123.jpg").getAbsolutePath();

        Bundle bundle = new Bundle();
        bundle.putString("caller", "com.heytap.quicksearchbox");
        bundle.putString("dataType", "Picture");
        bundle.putString("docID", "1000000123");
        bundle.putString("chunkID", "0");
        DMPBinder binder = new DMPBinder();
        binder.apiCall("abilityChunkRoute", bundle, null);
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            opened = shadowOf(app).getNextStartedActivity();
        }

        // the chunk's document, looked up in the gallery's own search by its id
        assertEquals(List.of("searchInfo:media_id IN (1000000123)"), searched);
        // and opened in the gallery
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://media/external/images/media/123", String.valueOf(opened.getData()));
        assertEquals(gallery.packageName, opened.getPackage());

        // the chunk maps to its picture's reference
        Bundle chunks = new Bundle();
        chunks.putString("caller", "com.heytap.quicksearchbox");
        HashMap<String, Object> chunk = new HashMap<>(Map.of("dataType", "Picture", "docID", "1000000123", "chunkID", "0"));
        chunks.putSerializable("aiAskChunks", new ArrayList<>(List.of(chunk)));
        DMPBinderAiAskTest.Replies refs = new DMPBinderAiAskTest.Replies();
        binder.apiCall("doChunksToReferences", chunks, refs);
        for (int i = 0; i < 100 && refs.got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JSONArray docInfo = new JSONObject(refs.got.get(0).getString("docInfo")).getJSONArray("docInfo");
        assertEquals(docInfo.toString(), 1, docInfo.length());
        assertEquals("123", docInfo.getJSONObject(0).getString("media_id"));
        assertEquals("1000000123", docInfo.getJSONObject(0).getString("docID"));
    }
}
