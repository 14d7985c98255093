/*
 * Turns BooleanField values into one ProtoItem per document. The configured id field becomes the
 * item's data, the sort field its timestamp, the text field its type and path, and any other field
 * a plain field value. An enabled id field also queues that id for deletion. save removes the
 * queued ids first and reloads the highlight count. Each item then passes through
 * HighlightHandler, which may replace its type and path with a highlight string, before it is
 * added as a chunk item.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.HighlightConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.indexengine.field.BooleanField;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.ProtoItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StoreFieldHandler implements RecordHandler {
    public final SparseArray<ProtoItem> metaItems = new SparseArray<>();
    public final List<String> deletedNames = new ArrayList<>();
    public final HighlightHandler highlightHandler;
    public final int resourceId;
    /**
     * Set from the store field configs by name types 0, 1 and 2; idField and sortField stay 0, and
     * textField -1, when no config of that kind exists, and a later config of the same kind
     * overwrites an earlier one.
     */
    public short idField;
    public short sortField;
    public short textField = -1;

    public StoreFieldHandler(final int resourceId) {
        this.resourceId = resourceId;
        highlightHandler = new HighlightHandler(resourceId);
        List<StoreFieldConfig> storeFieldConfigs = ConfigManager.getInstance().getIndexConfig(resourceId).getStoreFieldConfigs();
        for (StoreFieldConfig fieldConfig : storeFieldConfigs) {
            switch (fieldConfig.getFieldNameType()) {
                case 0 -> idField = (short) fieldConfig.getField();
                case 1 -> sortField = (short) fieldConfig.getField();
                case 2 -> textField = (short) fieldConfig.getField();
                default -> {
                }
            }
        }
    }

    @Override
    public boolean handleField(int id, FieldProvider fieldProvider) {
        if (fieldProvider instanceof BooleanField) {
            // One item per document id gathers all of that document's stored fields.
            ProtoItem item = metaItems.get(id);
            if (item == null) {
                item = new ProtoItem(id);
                metaItems.put(id, item);
            }

            applyField(item, (BooleanField) fieldProvider);
            return true;
        }

        return false;
    }

    @Override
    public boolean save() {
        DatabaseManager manager = DatabaseManager.getInstance();

        if (!deletedNames.isEmpty()) {
            // Deletion comes before adding, so an id queued in this batch loses its old row and is
            // then written again with the new item.
            if (!manager.deleteMetaByIds(resourceId, deletedNames.toArray(new String[0]))) {
                return false;
            }

            deletedNames.clear();
            // Deleting rows changes the stored meta count, so the highlight count is reloaded
            // before new items are checked against the limit.
            highlightHandler.loadCount();
        } else {
            DmpLog.report("SqliteStoreFieldHandler", "save empty deleted list");
        }

        if (metaItems.size() == 0) {
            DmpLog.report("SqliteStoreFieldHandler", "save empty meta data");
        }

        for (int i = 0; i < metaItems.size(); i++) {
            ProtoItem item = metaItems.valueAt(i);
            // Highlight is applied before the item is stored, so the stored type and path may be
            // the highlight ones.
            highlightHandler.applyHighlight(item);
            if (!manager.addChunkItem(resourceId, item)) {
                return false;
            }
        }

        metaItems.clear();
        return true;
    }

    public final void applyField(ProtoItem protoItem, BooleanField field) {
        short id = field.getField();
        if (idField == id) {
            final Object data = field.getValue();
            protoItem.setData(data);
            // Only an enabled id field queues its value for deletion on the next save.
            if (field.isEnabled()) {
                deletedNames.add(data.toString());
            }
        } else if (sortField == id) {
            final Object _time = field.getValue();
            final long time;
            // Accepts a Long as is and widens an Integer to long.
            if (_time instanceof Long) {
                time = (long) _time;
            } else if (_time instanceof Integer) {
                time = (int) _time;
            } else {
                DmpLog.error("SqliteStoreFieldHandler", "setMetaData error value:" + _time);
                time = (long) _time;
            }
            protoItem.setTimestamp(time);
        } else if (textField == id) {
            int type = ConfigManager.getInstance().getIndexConfig(resourceId).getFieldConfig(id).getFieldType();
            final byte dataType;
            switch (type) {
                // Config field type 13 maps to data type 4 and 12 to 3; HighlightHandler acts only
                // on those two, so only text fields of these config types can be highlighted.
                case 13 -> dataType = 4;
                case 12 -> dataType = 3;
                default -> dataType = 1;
            }
            protoItem.setTypeAndPath(dataType, (String) field.getValue());
        } else {
            protoItem.putFieldValue(id, field.getValue());
        }
    }

    public static class HighlightHandler {
        public final int resourceId;
        /**
         * Null when the index has no highlight config; storeEnabled then stays false, which makes
         * applyHighlight and loadCount do nothing.
         */
        public final HighlightConfig highlightConfig;
        public boolean storeEnabled;
        public int storeLimit;
        /**
         * Seeded from getMetaCount and raised by one for each highlight applied.
         */
        public int highlightCount;

        public HighlightHandler(final int resourceId) {
            IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId);
            this.resourceId = resourceId;
            this.highlightConfig = indexConfig.getHighlightConfig();
            if (highlightConfig == null) {
                DmpLog.report("SqliteStoreFieldHandler", "HighlightHandler no config");
                return;
            }
            storeEnabled = highlightConfig.getStore();
            storeLimit = highlightConfig.getStoreNum();
            loadCount();
            DmpLog.info("SqliteStoreFieldHandler", "HighlightHandler curCount:" + highlightCount + ",highlightConfig:" + highlightConfig);
        }

        public void applyHighlight(ProtoItem item) {
            if (!storeEnabled) {
                return;
            }

            // Once the count reaches storeLimit, items are stored unchanged until a reload yields
            // a lower count.
            if (highlightCount >= storeLimit) {
                return;
            }

            byte type = item.getType();
            if (!(3 == type || 4 == type)) {
                return;
            }

            String path = item.getPath();
            if (!highlightConfig.allowedSuffix(path)) {
                return;
            }

            String highlight = item.getFieldName(resourceId);
            // An empty highlight sets type 0 with that empty value as path and is not counted.
            if (TextUtils.isEmpty(highlight)) {
                item.setTypeAndPath((byte) 0, highlight);
                return;
            }

            // The limit is on UTF-8 bytes, not characters: 1,000,000 three-byte characters make
            // 3,000,000 bytes, so the item keeps its own type and path.
            long size = highlight.getBytes(StandardCharsets.UTF_8).length;
            if (size > 2048000L) {
                DmpLog.report("SqliteStoreFieldHandler", new StringBuilder()
                        .append("handle, file size too large, ")
                        .append("length:").append(highlight.length())
                        .append(", size:").append(size)
                        .append(", max:").append(2048000L)
                        .toString());
                return;
            }

            item.setTypeAndPath((byte) 2, highlight);

            highlightCount++;
        }

        public final void loadCount() {
            if (storeEnabled) {
                highlightCount = DatabaseManager.getInstance().getMetaCount(resourceId);
            }
        }
    }
}
