// Stand-in for the vendor service client's settings (com.oplus.ocs.base.internal.ClientSettings):
// the calling package, its version code and the scopes it asks for.
package com.oplus.ocs.base.internal;

import java.util.ArrayList;
import java.util.List;

public class ClientSettings {
    private final String mPackageName;
    private final int mVersionCode;
    private final List<String> mScopes;

    public ClientSettings(String packageName, int versionCode, List<String> scopes) {
        mPackageName = packageName;
        mVersionCode = versionCode;
        mScopes = new ArrayList<>(scopes);
    }
}
