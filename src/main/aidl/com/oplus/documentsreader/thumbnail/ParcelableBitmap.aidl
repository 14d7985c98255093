// Stand-in: the exporter's thumbnail bitmap, a parcelable (stubs/java/com/oplus/documentsreader/thumbnail/ParcelableBitmap.java).
package com.oplus.documentsreader.thumbnail;

parcelable ParcelableBitmap;
