// Stand-in for the vendor wrapper of UserHandle (com.oplus.wrapper.os.UserHandle): the user id of
// this process, from Android's own android.os.UserHandle.
package com.oplus.wrapper.os;

public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
