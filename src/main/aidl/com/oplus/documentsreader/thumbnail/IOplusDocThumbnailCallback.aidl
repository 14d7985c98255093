// Stand-in for the document exporter's thumbnail callback (com.oplus.documentsreader.thumbnail.
// IOplusDocThumbnailCallback): the bitmap of a load task, or its failure.
package com.oplus.documentsreader.thumbnail;

import com.oplus.documentsreader.thumbnail.ParcelableBitmap;

oneway interface IOplusDocThumbnailCallback {
    void onGetThumbnail(String task, in ParcelableBitmap bitmap);
    void onGetThumbnailFail(String task, int resultCode);
}
