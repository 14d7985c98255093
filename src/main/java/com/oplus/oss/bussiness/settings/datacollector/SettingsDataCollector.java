package com.oplus.oss.bussiness.settings.datacollector;

import android.util.SparseArray;

import com.oplus.oss.bussiness.framework.datacollector.AbstractDataCollector;
import com.oplus.oss.bussiness.framework.datacollector.DataSet;
import com.oplus.oss.bussiness.general.datacollector.GeneralDataCache;
import com.oplus.oss.bussiness.general.datacollector.ResourceRecord;

/**
 * Settings collector: reads like the general one and records the multi-segment breadcrumb of each
 * entry ("A;B" as "A > B") under its key reference and locale, for rows whose breadcrumb is only
 * that key.
 */
public class SettingsDataCollector extends AbstractDataCollector {
    public SettingsDataCollector(int resId) {
        super(resId);
    }

    @Override
    public DataSet collectOnReadData() {
        DataSet dataSet = super.collectOnReadData();
        if (dataSet instanceof GeneralDataCache) {
            SparseArray<ResourceRecord> records = ((GeneralDataCache) dataSet).records;
            for (int i = 0; i < records.size(); i++) {
                ResourceRecord record = records.valueAt(i);
                Object key = record == null ? null : record.getSourceValue("data_key_reference");
                Object crumbs = record == null ? null : record.getSourceValue("breadCrumbs");
                if (key != null && crumbs instanceof String && ((String) crumbs).contains(";")) {
                    DataCollectorManager.getInstance().putBreadCrumbs(String.valueOf(key),
                            String.valueOf(record.getSourceValue("locale")), ((String) crumbs).replace(";", " > "));
                }
            }
        }
        return dataSet;
    }
}
