// Stand-in for the vendor event subscription (com.oplus.osense.eventinfo.EventConfig): the set of
// events a client registers for.
package com.oplus.osense.eventinfo;

import java.util.HashSet;
import java.util.Set;

public class EventConfig {
    private Set<OsenseConfig> mConfigs = new HashSet<>();

    public void setOsenseConfigSet(Set<OsenseConfig> configs) {
        mConfigs = configs;
    }
}
