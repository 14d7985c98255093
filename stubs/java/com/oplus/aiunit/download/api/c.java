// Stand-in for the AI unit SDK download request as the app builds it (com.oplus.aiunit.download.api.c):
// m(name) sets the unit, p/r/q/w(flag) set download options, o(listener) sets the callback.
package com.oplus.aiunit.download.api;

import com.oplus.aiunit.download.core.e;

public class c {
    private String name;
    private boolean p;
    private boolean r;
    private boolean q;
    private boolean w;
    private e listener;

    public c m(String name) {
        this.name = name;
        return this;
    }

    public c p(boolean flag) {
        this.p = flag;
        return this;
    }

    public c r(boolean flag) {
        this.r = flag;
        return this;
    }

    public c q(boolean flag) {
        this.q = flag;
        return this;
    }

    public c w(boolean flag) {
        this.w = flag;
        return this;
    }

    public c o(e listener) {
        this.listener = listener;
        return this;
    }

    String name() {
        return name;
    }

    e listener() {
        return listener;
    }
}
