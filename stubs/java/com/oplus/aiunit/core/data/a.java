// Stand-in for the AI unit SDK's unit detect data as the app reads it (com.oplus.aiunit.core.data.a,
// returned by com.oplus.aiunit.toolkits.a.g): support, availability and install state of one unit.
package com.oplus.aiunit.core.data;

public class a {
    private final boolean supported;

    public a(boolean supported) {
        this.supported = supported;
    }

    // supported
    public boolean i() {
        return supported;
    }

    // available
    public boolean g() {
        return supported;
    }

    // state: 1 installed, 0 unsupported
    public int f() {
        return supported ? 1 : 0;
    }

    // custom unit
    public boolean c() {
        return false;
    }

    // large language model unit
    public boolean h() {
        return false;
    }

    // run type: 0 local
    public int e() {
        return 0;
    }
}
