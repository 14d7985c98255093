/*
 * Hands out increasing ids for each resource id, with three separate counters: sequence, row and
 * cursor ids. On first use for a resource, each counter starts at the current maximum read from
 * its table adapter, so new ids continue after the stored ones. All methods are synchronized on
 * the singleton and use SparseArray maps keyed by resource id.
 */
package com.oplus.oss.enginecore.storageengine;

import android.util.SparseArray;

import com.oplus.oss.enginecore.storageengine.adapter.BriefTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.InvListTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counter utils for resources ids.
 */
public class ResourceIdCounters {

    public static volatile ResourceIdCounters instance;

    public final SparseArray<AtomicInteger> sequenceCounters = new SparseArray<>();
    public final SparseArray<AtomicInteger> rowCounters = new SparseArray<>();
    public final SparseArray<AtomicInteger> cursorCounters = new SparseArray<>();

    public static ResourceIdCounters getInstance() {
        if (instance == null) {

            synchronized (ResourceIdCounters.class) {
                if (instance == null) {
                    instance = new ResourceIdCounters();
                }

            }
        }
        return instance;
    }

    /**
     * All three counters are always put together, so the presence of one implies the others;
     * resetCounters relies on that.
     */
    public final synchronized void initCounters(final int resourceId) {
        sequenceCounters.put(
                resourceId,
                new AtomicInteger(MetaInfoTableAdapter.getMaxDocId(resourceId)));
        rowCounters.put(
                resourceId,
                new AtomicInteger(InvListTableAdapter.getMaxAddress(resourceId)));
        cursorCounters.put(
                resourceId,
                new AtomicInteger(BriefTableAdapter.getMaxValueAddress(resourceId)));
    }

    public synchronized int nextCursorId(final int resourceId) {
        AtomicInteger id = cursorCounters.get(resourceId);
        if (null == id) {
            initCounters(resourceId);
            id = cursorCounters.get(resourceId);
        }
        // Returns the new value, so a stored maximum of 10 gives 11 on the first call and 12 on
        // the next.
        return id.addAndGet(1);
    }

    public synchronized int nextSequenceId(final int resourceId) {
        AtomicInteger id = sequenceCounters.get(resourceId);
        if (null == id) {
            initCounters(resourceId);
            id = sequenceCounters.get(resourceId);
        }
        return id.addAndGet(1);
    }

    public synchronized int nextRowId(final int resourceId) {
        AtomicInteger id = rowCounters.get(resourceId);
        if (null == id) {
            initCounters(resourceId);
            id = rowCounters.get(resourceId);
        }
        return id.addAndGet(1);
    }

    /**
     * Resources never initialized are skipped; otherwise all three counters are set back to the
     * current table maxima, for example after rows were removed.
     */
    public synchronized void resetCounters(final int resourceId) {
        if (null == sequenceCounters.get(resourceId)) {
            return;
        }
        sequenceCounters.get(resourceId).set(MetaInfoTableAdapter.getMaxDocId(resourceId));
        cursorCounters.get(resourceId).set(BriefTableAdapter.getMaxValueAddress(resourceId));
        rowCounters.get(resourceId).set(InvListTableAdapter.getMaxAddress(resourceId));
    }
}
