package com.oplus.oss.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.oplus.oss.initialization.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void pictureChunkRouteLooksThePhotoUpInTheGallerySearch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.getInstance().waitForAppReady();
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.coloros.gallery3d";
        shadowOf(app.getPackageManager()).installPackage(gallery);
        Robolectric.setupContentProvider(GallerySearchProvider.class, "com.open.gallery.smart.provider");

        Bundle bundle = new Bundle();
        bundle.putString("caller", "com.heytap.quicksearchbox");
        bundle.putString("dataType", "Picture");
        bundle.putString("docID", "1000000123");
        bundle.putString("chunkID", "0");
        new DMPBinder().apiCall("abilityChunkRoute", bundle, null);
        for (int i = 0; i < 100 && searched.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // the chunk's document, looked up in the gallery's own search by its id
        assertEquals(List.of("searchInfo:media_id IN (1000000123)"), searched);
    }
}
