// Stand-in for the user-center account SDK's callback (com.platform.usercenter.account.ams.apis.AcCallback).
package com.platform.usercenter.account.ams.apis;

public interface AcCallback<T> {
    void call(T result);
}
