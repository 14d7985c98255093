/*
 * A record whose id is given up front; the counter is used only when autoResolve is set.
 */
package com.oplus.oss.enginecore.base;

public class ResolvingDataRecord extends DataRecord {
    public int resolvedId;
    public boolean autoResolve = false;

    public ResolvingDataRecord(int id) {
        this.resolvedId = id;
    }

    @Override
    public int resolveResourceId(int markedBit) {
        if (autoResolve) {
            resolvedId = super.resolveResourceId(markedBit);
        }
        return resolvedId;
    }

    /**
     * Overrides the base getter, so the inherited resourceId field is never returned.
     */
    @Override
    public int getResourceId() {
        return resolvedId;
    }

    public boolean isAutoResolve() {
        return autoResolve;
    }

    public void setAutoResolve(boolean autoResolve) {
        this.autoResolve = autoResolve;
    }
}
