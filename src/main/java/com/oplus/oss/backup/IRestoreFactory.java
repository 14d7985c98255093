/*
 * Builds the IRestore for a given restore plugin and engine configuration.
 */
package com.oplus.oss.backup;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;

public interface IRestoreFactory {
    IRestore factory(RestorePlugin restorePlugin, BREngineConfig config);
}
