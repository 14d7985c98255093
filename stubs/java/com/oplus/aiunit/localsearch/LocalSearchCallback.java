// Stand-in for the AI unit SDK's local-search callback (com.oplus.aiunit.localsearch.LocalSearchCallback):
// each packet of the streamed answer, or the error.
package com.oplus.aiunit.localsearch;

public interface LocalSearchCallback {
    void onStream(String data);

    void onError(int errCode, String errMsg);
}
