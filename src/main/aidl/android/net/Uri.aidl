// Declares Android's own android.net.Uri as a parcelable for the aidl tool (Debian's aidl has no
// framework imports); IOplusDocThumbnailReader takes a Uri.
package android.net;

parcelable Uri;
