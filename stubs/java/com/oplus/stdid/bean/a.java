// Stand-in for the vendor standard-id SDK's id holder (com.oplus.stdid.bean.a): an id kind and its
// value; i is the device unique id kind.
package com.oplus.stdid.bean;

public class a {
    public static final a i = new a(null);

    private final String value;

    public a(String value) {
        this.value = value;
    }

    public String a() {
        return value;
    }
}
