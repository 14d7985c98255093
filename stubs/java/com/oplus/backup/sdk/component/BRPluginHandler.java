// Stand-in for the backup host's plugin handler (com.oplus.backup.sdk.component.BRPluginHandler):
// the plugin reports its progress to the host through it.
package com.oplus.backup.sdk.component;

import android.os.Bundle;

public interface BRPluginHandler {
    void updateProgress(Bundle progress);
}
