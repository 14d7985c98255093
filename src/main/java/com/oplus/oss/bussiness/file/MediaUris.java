/*
 * Collects the MediaStore content Uris of the external volume for all files, audio, video and
 * images as shared constants, plus the files Uri as a string.
 */
package com.oplus.oss.bussiness.file;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media related Uri objects.
 */
public class MediaUris {

    public static final Uri filesUri = MediaStore.Files.getContentUri("external");
    public static final String filesUriString = filesUri.toString();
    public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
}
