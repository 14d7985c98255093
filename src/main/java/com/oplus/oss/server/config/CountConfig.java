/*
 * Holds a mutable integer count and an enabled flag, which checkUpdateCondition returns as its
 * result; isZero tests only the count, and the one-argument constructor leaves enabled false.
 */
package com.oplus.oss.server.config;

public class CountConfig {
    public int count;
    public boolean enabled;

    public CountConfig(int count) {
        this(count, false);
    }

    public CountConfig(int count, boolean enabled) {
        this.count = count;
        this.enabled = enabled;
    }

    public int getCount() {
        return count;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isZero() {
        return count == 0;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
