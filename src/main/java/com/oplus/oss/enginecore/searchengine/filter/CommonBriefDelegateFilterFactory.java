/*
 * Turns a JSON filter spec into an IFilter that tests one slot of a document's loaded brief
 * values. createFilter asks createFilterConditionComparator to read the condition name and map it
 * through FilterCompareCondition. It then reads either a base value or begin and end values, which
 * FilterConditionComparator converts to the brief field's type. The result is wrapped in
 * DelegateFilter, which reads the value at its index in CombineDocInfo.getObjects() and returns
 * true only when the condition is not met. A failure to parse degrades to a filter that always
 * returns false.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonBriefDelegateFilterFactory {
    private static final String TAG = "CommonBriefDelegateFilterFactory";
    private static final String CONDITION_NAME_KEY = "conditionName";
    private static final String BEGIN_VALUE_KEY = "begin";
    private static final String BASE_VALUE_KEY = "base";
    private static final String END_VALUE_KEY = "end";

    public static IFilter createFilter(String params, int fieldType, int pos, String field) {
        try {
            FilterConditionComparator comparator = createFilterConditionComparator(params, fieldType);
            // Null comes from an unknown condition name or malformed JSON, and both are already
            // logged where they occur.
            if (comparator == null) {
                // condition could not be built, skip this filter
                return docInfo -> false;
            }
            return new DelegateFilter(pos, comparator);
        } catch (NumberFormatException nfe) {
            String errMsg = "failed to parse params" +
                    " due to NumberFormatException:" + nfe.getMessage() +
                    "field[" + field + "] : it's type in brief table does not match the param you passed";
            DmpLog.error(TAG, errMsg);
            DmpLog.report(TAG, "failed to create filter! use default not-filter filter instead!");

            //JUST use default not-filter filter
            return docInfo -> false;
        }
    }

    /**
     * @param params    用于解析构建Condition 和Value
     * @param fieldType brief field id 所属的类型
     * @return 对应的条件比较器，解析失败时返回 null
     */
    public static FilterConditionComparator createFilterConditionComparator(String params, int fieldType) {
        try {
            JSONObject obj = new JSONObject(params);
            // getString throws JSONException when conditionName is absent, and the catch below
            // turns that into null.
            String paramConditionName = obj.getString(CONDITION_NAME_KEY);

            FilterCompareCondition condition = FilterCompareCondition.getCondition(paramConditionName);
            if (condition == null) {
                DmpLog.error(TAG, "failed to get filter condition:"
                        + paramConditionName
                        + ", just skip this filter");
                return null;
            }

            return getConditionComparator(condition, obj, fieldType);
        } catch (JSONException je) {
            String errMsg = "failed to parse params" +
                    " due to JSONException:" + je.getMessage() +
                    "\nparams = " + params;
            DmpLog.error(TAG, errMsg);
            return null;
        }
    }

    /**
     * Lets FileFolderFilter rewrite the same key that this parser reads for single-value
     * conditions.
     */
    public static String getBaseValueKey() {
        return BASE_VALUE_KEY;
    }

    private static FilterConditionComparator getConditionComparator(FilterCompareCondition condition,
                                                                    JSONObject obj,
                                                                    int fieldType) throws JSONException {
        // Equal, NotEqual, LessThan and GreaterThan read only base, while InRange and NotInRange
        // read begin and end. A missing key throws JSONException up to
        // createFilterConditionComparator.
        boolean isSingleValueCondition = FilterCompareCondition.isSingleParamCondition(condition);
        if (isSingleValueCondition) {
            //Equal Less...
            String base = obj.getString(BASE_VALUE_KEY);
            return new FilterConditionComparator(base, fieldType, condition);
        }

        String begin = obj.getString(BEGIN_VALUE_KEY);
        String end = obj.getString(END_VALUE_KEY);
        return new FilterConditionComparator(begin, end, fieldType, condition);
    }

    public static class DelegateFilter implements IFilter {
        /**
         * Slot of this field in CombineDocInfo.getObjects(), which is the brief loader's position.
         */
        public final int index;
        public final FilterConditionComparator comparator;

        public DelegateFilter(int index, FilterConditionComparator comparator) {
            this.index = index;
            this.comparator = comparator;
        }

        /**
         * The cast is unchecked, so a stored value of a different type is only detected when
         * compareTo runs in meetCondition, which turns the ClassCastException into
         * InternalSearchException.
         */
        public final Comparable<Comparable<?>> getComparableValue(CombineDocInfo docInfo) {
            Object obj = docInfo.getObjects()[index];
            if (obj instanceof Comparable) {
                //因为我们可以保证是FilterConditionComparator创建的Comparable的数据库字段值类型是一致的
                // 因此如果不是同一个类型会抛出ClassCastException
                return (Comparable<Comparable<?>>) obj;
            } else {
                // A null or non-Comparable slot aborts the search instead of being treated as a
                // match or a miss.
                throw new InternalSearchException("value is not Comparable", 39);
            }
        }

        @Override
        public boolean filter(CombineDocInfo docInfo) {
            // Inverted, so a document that meets the condition yields false and any other document
            // yields true.
            return !comparator.meetCondition(getComparableValue(docInfo));
        }
    }
}
