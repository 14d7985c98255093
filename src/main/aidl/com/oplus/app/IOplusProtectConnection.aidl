// Stand-in for the vendor freeze-protection callback (com.oplus.app.IOplusProtectConnection),
// called by OplusHansFreezeManager with the outcome of a request.
package com.oplus.app;

oneway interface IOplusProtectConnection {
    void onSuccess();
    void onError(int errorCode);
    void onTimeout();
}
