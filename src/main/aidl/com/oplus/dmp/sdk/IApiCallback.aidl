// The app's own SDK callback: DMPBinder, the authorize/index activities and the query and index
// managers answer a client through it. oneway: the service never waits on the client's process;
// a client that died still shows as DeadObjectException, which the callers handle.
package com.oplus.dmp.sdk;

import android.os.Bundle;

oneway interface IApiCallback {
    void onResult(int code, String msg, in Bundle result);
}
