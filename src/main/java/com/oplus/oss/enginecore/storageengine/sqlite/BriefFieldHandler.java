/*
 * Collects ObjectIndexField values into one Brief per field number, each typed by that field's
 * configured field type, and writes every Brief for the resource on save.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.indexengine.field.ObjectIndexField;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.Brief;

public class BriefFieldHandler implements RecordHandler {
    /**
     * Keyed by field number; each Brief gathers the values appended for that field across
     * documents.
     */
    public final SparseArray<Brief> fieldItems = new SparseArray<>();
    public final IndexConfig indexConfig;

    public BriefFieldHandler(int resourceId) {
        indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
    }

    @Override
    public boolean handleField(int id, FieldProvider fieldProvider) {
        if (fieldProvider instanceof ObjectIndexField) {
            short field = fieldProvider.getField();
            Brief item = fieldItems.get(field);
            if (item == null) {
                // The first value of a field creates its Brief, so the field must have a field
                // config in the index config.
                item = new Brief(field, indexConfig.getFieldConfig(field).getFieldType());
                fieldItems.put(field, item);
            }
            item.append(id, ((ObjectIndexField) fieldProvider).getValue());
            return true;
        }

        return false;
    }

    @Override
    public boolean save() {
        DatabaseManager manager = DatabaseManager.getInstance();

        if (fieldItems.size() == 0) {
            // An empty buffer is only reported; save still returns true.
            DmpLog.report("SqliteBriefFieldHandler", "save empty");
        }

        for (int i = 0; i < fieldItems.size(); i++) {
            // Stops at the first failed insert and keeps the buffer, so it is cleared only when
            // every Brief was written.
            if (!manager.insertBrief(indexConfig.getResourceID(), fieldItems.valueAt(i))) {
                return false;
            }
        }

        fieldItems.clear();
        return true;
    }
}
