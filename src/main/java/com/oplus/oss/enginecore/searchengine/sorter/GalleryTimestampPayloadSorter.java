/*
 * Reuses TimestampPayloadSorter except for payload decoding, which it delegates to
 * PayloadUtils.parsePayload; getComparator returns the comparator field inherited from that class.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.utils.PayloadUtils;

import java.util.Comparator;

/**
 * 画廊根据拍摄时间进行排序的排序器
 */
public class GalleryTimestampPayloadSorter extends TimestampPayloadSorter {
    private static final String TAG = "GalleryTimestampPayloadSorter";

    public GalleryTimestampPayloadSorter(String field, String type) {
        super(field, type);
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        return comparator;
    }

    @Override
    public long parsePayload(long payload) {
        return PayloadUtils.parsePayload(payload);
    }
}
