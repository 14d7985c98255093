/*
 * Sorts documents by one brief field, reading each document's value from its objects array at the
 * position inherited from GeneralBriefLoader. The constructor checks that the field has brief
 * config and records its type code. getComparator turns the order string into a direction and asks
 * createComparator, which subclasses may override, for a comparator that matches the type. The
 * result is cached and captures the position at that moment, so the position must already be set
 * on first use.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.filter.GeneralBriefLoader;

import java.util.Comparator;

public class CommonBriefSorter extends GeneralBriefLoader implements ISorter {
    private static final String TAG = "CommonBriefSorter";

    private static final String FIELD_NAME_KEY = "fieldName";
    private static final String ORDER_KEY = "order";

    /**
     * Type code from the brief config; it picks the boxed class that createComparator casts values
     * to.
     */
    private int mFieldType;
    /**
     * Expected to be "desc" or "asc"; read by getComparator and by subclasses.
     */
    protected String mOrder;

    private Comparator<CombineDocInfo> mComparator;

    public CommonBriefSorter(String fieldName, String order) {
        super.setField(fieldName);

        DmpLog.info(TAG, "start create CommonBrief Sorter! fieldName = [" + fieldName
                + "], order = [" + order + "]");
        this.mOrder = order;

        // Unknown fields fail here with code 2 rather than later, at sort time.
        BriefFieldConfig briefFieldConfig = mSearchContext.getIndexConfig().getBriefFieldConfig(fieldName);
        if (briefFieldConfig == null) {
            throw new IllegalRequestArgumentException("brief field name = " + fieldName + ";But briefs get from database is null!\n"
                    + "maybe you request a invalid brief field", 2);
        }

        mFieldType = briefFieldConfig.getFieldType();
    }

    /**
     * Starts with a comparator that ties everything, then replaces it according to the type code:
     * 2 Boolean, 3 Byte, 4 Short, 5 Integer, 6 Long, 7 Float, 8 Double, and 0 or 1 String. Values
     * at pos must be non-null and of that class, otherwise the cast or unboxing throws during the
     * sort.
     */
    public Comparator<CombineDocInfo> createComparator(final int fieldType, final boolean descending, final int pos) {
        Comparator comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> 0;

        switch (fieldType) {
            case 2:
                // The descending branch compares doc1 to doc2 in natural order, and the other
                // branch swaps them. For example, false against true gives -1 here and 1 in the
                // other branch.
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Boolean.compare((Boolean) doc1.getObjects()[pos], (Boolean) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Boolean.compare((Boolean) doc2.getObjects()[pos], (Boolean) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 3:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Byte.compare((Byte) doc1.getObjects()[pos], (Byte) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Byte.compare((Byte) doc2.getObjects()[pos], (Byte) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 4:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Short.compare((Short) doc1.getObjects()[pos], (Short) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Short.compare((Short) doc2.getObjects()[pos], (Short) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 5:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Integer.compare((Integer) doc1.getObjects()[pos], (Integer) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Integer.compare((Integer) doc2.getObjects()[pos], (Integer) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 6:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Long.compare((Long) doc1.getObjects()[pos], (Long) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Long.compare((Long) doc2.getObjects()[pos], (Long) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 7:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Float.compare((Float) doc1.getObjects()[pos], (Float) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Float.compare((Float) doc2.getObjects()[pos], (Float) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 8:
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Double.compare((Double) doc1.getObjects()[pos], (Double) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return Double.compare((Double) doc2.getObjects()[pos], (Double) doc1.getObjects()[pos]);
                    };
                }
                break;
            case 0:
            case 1:
                // Strings compare by character values, so "apple" against "banana" is negative in
                // this branch and positive in the other.
                if (descending) {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return ((String) doc1.getObjects()[pos]).compareTo((String) doc2.getObjects()[pos]);
                    };
                } else {
                    comparator = (Comparator<CombineDocInfo>) (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                        return ((String) doc2.getObjects()[pos]).compareTo((String) doc1.getObjects()[pos]);
                    };
                }
                break;
            default:
                // An unknown type code is only logged, and the tie-everything comparator from the
                // start is returned.
                DmpLog.report(TAG, "wrong request sort type = [" + fieldType + "]");
                break;
        }

        return comparator;
    }

    @Override
    public Comparator<CombineDocInfo> getComparator() {
        // Built on the first call and reused afterwards.
        if (mComparator == null) {
            boolean descending;
            if ("desc".equals(mOrder)) {
                DmpLog.info(TAG, "order is desc");
                descending = true;
            } else if ("asc".equals(mOrder)){
                DmpLog.info(TAG, "order is asc");
                descending = false;
            } else {
                // An unrecognised order returns a tie-everything comparator without caching it, so
                // each call logs again and retries.
                DmpLog.report(TAG, "cant parse order, order = [" + mOrder + "]");
                return (CombineDocInfo doc1, CombineDocInfo doc2) -> 0;
            }
            // mPos is passed by value, so the cached comparator keeps the position it had on this
            // first call.
            mComparator = createComparator(mFieldType, descending, mPos);
        }

        return mComparator;
    }

    @Override
    public int getPos() {
        // CommonBriefGroupSorter reads this to find the main field value it uses for group lookup.
        return mPos;
    }
}
