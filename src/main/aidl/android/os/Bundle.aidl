// Declares Android's own android.os.Bundle as a parcelable for the aidl tool (Debian's aidl has no
// framework imports); IDMPService and IApiCallback take Bundles.
package android.os;

parcelable Bundle;
