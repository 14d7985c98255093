// Stand-in for the document exporter's thumbnail service (com.oplus.documentsreader.thumbnail.
// IOplusDocThumbnailReader), bound by OplusDocThumbnailLoader. The remote side (the documents app)
// is absent on a plain device, so the loader reports itself unsupported (code 2001).
package com.oplus.documentsreader.thumbnail;

import android.net.Uri;
import com.oplus.documentsreader.thumbnail.IOplusDocThumbnailCallback;

interface IOplusDocThumbnailReader {
    String loadThumbnail(in Uri docUri, int width, int height, boolean onlyCache);
    void registerThumbnailCallback(IOplusDocThumbnailCallback callback);
    void unRegisterThumbnailCallback(IOplusDocThumbnailCallback callback);
    void cancelTask(in List<String> tasks);
}
