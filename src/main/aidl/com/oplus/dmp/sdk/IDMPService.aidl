// The app's own SDK entry point (bound through DMPService, implemented by DMPBinder): one call
// per API name with its Bundle of arguments; answers come back through the callback.
package com.oplus.dmp.sdk;

import android.os.Bundle;

import com.oplus.dmp.sdk.IApiCallback;

interface IDMPService {
    void apiCall(String apiName, in Bundle bundle, IApiCallback callback);
}
