// Stand-in for the AI unit SDK's text-review callback (com.oplus.aiunit.antispam.client.AntiSpamCallback).
package com.oplus.aiunit.antispam.client;

public interface AntiSpamCallback {
    void onFailure(int errCode, String errMsg);

    void onProcess(AntiSpamResult result);

    void onSuccess(AntiSpamResult result);
}
