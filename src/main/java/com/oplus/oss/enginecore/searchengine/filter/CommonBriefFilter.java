/*
 * A brief-field filter that builds its real test lazily. The first filter call made after
 * GeneralBriefLoader has loaded the brief cursor passes the JSON params, the cursor's field type
 * and this loader's position to CommonBriefDelegateFilterFactory, then caches the returned
 * delegate. The nested FilterCondition enum and Param class carry Gson names matching the
 * factory's conditionName and base keys.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public class CommonBriefFilter extends GeneralBriefLoader implements IFilter {
    public static final String TAG = "CommonBriefFilter";
    private final String mFilterParams;
    private final String mFieldName;
    private IFilter mDelegateFilter;

    public CommonBriefFilter(String field, String paramsJsonString) {
        super(field);
        mFieldName = field;
        mFilterParams = paramsJsonString;
    }


    @Override
    public boolean filter(CombineDocInfo docInfo) {
        // Creation waits for mBriefs because the comparator's value type comes from
        // briefs.getFieldType(). Until a cursor exists, every document gets false and nothing is
        // cached, so a later call tries again.
        if (mDelegateFilter == null) {
            RecordCursor briefs = mBriefs;
            if (briefs == null) {
                return false;
            }

            mDelegateFilter = CommonBriefDelegateFilterFactory.createFilter(mFilterParams,
                    briefs.getFieldType(), getPos(), mFieldName);
        }

        return mDelegateFilter.filter(docInfo);
    }

    public enum FilterCondition {
        @SerializedName("GreaterThan")
        GREATER_THAN,
        @SerializedName("LessThan")
        LESS_THAN,
        @SerializedName("Equal")
        EQUAL,
        @SerializedName("NotEqual")
        NOT_EQUAL
    }

    public static class Param {
        //左边为brief字段的值，右边为查询值
        //GreaterThan 表示符合条件的文档brief 大于查询值
        @SerializedName("conditionName")
        FilterCondition mConditionName;
        @SerializedName("base")
        String mBaseValue;

        public Param(String baseValue, FilterCondition conditionName) {
            mBaseValue = baseValue;
            mConditionName = conditionName;
        }
    }
}
