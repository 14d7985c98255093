package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.enginecore.storageengine.adapter.InvListTableAdapter;

/**
 * Inverted list of all terms that start with a prefix; its sections are read through the prefix
 * query of the inverted list table.
 */
public class PrefixInvList extends RawInvList {
    public PrefixInvList(int indexId, String term, short field, int totalDocs, byte[] sectionBytes, byte[] data) {
        super(indexId, term, field, totalDocs, sectionBytes, data);
    }

    @Override
    public boolean loadSection() {
        return InvListTableAdapter.loadPrefixDocList(indexId, this);
    }
}
