/*
 * Models a backup configuration that Gson fills from JSON, the keys being the @SerializedName
 * values, and validates it before use. The config maps resource names to ResourceConfigEntity
 * objects, each holding create and update column rules; a rule names a table, source and
 * destination columns, and a processor class and method. check() walks the resources known to
 * ConfigManager, runs the nested check methods on their rules, then resolves each processor by
 * reflection and caches the Method in mResourceClassMethodMap, so check() must run before that map
 * is read. @Keep stops code shrinking from removing or renaming these classes.
 */
package com.oplus.oss.backup;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.oplus.oss.common.ReflectionHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ClassConfig;
import com.oplus.oss.config.ConfigManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Keep
public class BackupConfigEntity {

    @Keep
    public class ResourceConfigEntity {
        private static final String TAG = "ResourceConfigEntity";

        @SerializedName(value = "createColumns")
        private List<CreateColumnsEntity> mCreateColumns;

        @SerializedName(value = "updateColumns")
        private List<CreateColumnsEntity> mUpdateColumns;

        public boolean check(String resourceName) {
            // A missing or empty create list fails the resource, while a missing update list is
            // allowed.
            if (null == mCreateColumns || mCreateColumns.isEmpty()) {
                DmpLog.report(TAG, "mCreateColumns is null or is empty");
                return false;
            }
            for (CreateColumnsEntity createColumn : mCreateColumns) {
                if (!createColumn.check(resourceName)) {
                    DmpLog.report(TAG, "createColumn check failed: " + createColumn);
                    return false;
                }
            }
            // An empty update list also passes, since the loop below then runs zero times.
            if (null == mUpdateColumns) {
                return true;
            }
            for (CreateColumnsEntity updateColumn : mUpdateColumns) {
                if (!updateColumn.check(resourceName)) {
                    DmpLog.report(TAG, "updateColumn check failed: " + updateColumn);
                    return false;
                }
            }
            return true;
        }

        public List<CreateColumnsEntity> getCreateColumns() {
            return mCreateColumns;
        }

        public List<CreateColumnsEntity> getUpdateColumns() {
            return mUpdateColumns;
        }

        @Override
        public String toString() {
            return "ResourceConfigEntity{" +
                    "mCreateColumns=" + mCreateColumns +
                    ", mUpdateColumns=" + mUpdateColumns +
                    '}';
        }

        /**
         * One mapping rule from source columns to destination columns of a table, handled by a
         * named processor; condition and the restore processor fields are carried but not
         * validated here.
         */
        public class CreateColumnsEntity {
            private static final String TAG = "CreateColumnsEntity";
            @SerializedName(value = "condition")
            private String mCondition;

            @SerializedName(value = "dest")
            private List<ColumnEntity> mDest;

            /**
             * A short class key, turned into a full class name through ClassConfig during
             * BackupConfigEntity.check.
             */
            @SerializedName(value = "processorClass")
            private String mProcessorClass;

            @SerializedName(value = "processorMethod")
            private String mProcessorMethod;

            @SerializedName(value = "restoreProcessorClass")
            private String mRestoreProcessorClass;

            @SerializedName(value = "restoreProcessorMethod")
            private String mRestoreProcessorMethod;

            @SerializedName(value = "source")
            private List<ColumnEntity> mSource;
            @SerializedName(value = "tableName")
            private String mTableName;

            /**
             * Checks table name, processor class, processor method, then every source column and
             * every destination column in that order, returning false at the first problem after
             * logging it.
             */
            public boolean check(String resourceName) {
                if (null == mTableName || mTableName.isEmpty()) {
                    DmpLog.report(TAG, "mTableName is null");
                    return false;
                }
                if (null == mProcessorClass || mProcessorClass.isEmpty()) {
                    DmpLog.report(TAG, "mProcessorClass is null");
                    return false;
                }
                if (null == mProcessorMethod || mProcessorMethod.isEmpty()) {
                    DmpLog.report(TAG, "mProcessorMethod is null");
                    return false;
                }
                if (null == mSource || mSource.isEmpty()) {
                    DmpLog.report(TAG, "mSource is null or  is empty");
                    return false;
                }
                for (ColumnEntity sourceEntity : mSource) {
                    if (!sourceEntity.check(resourceName)) {
                        DmpLog.report(TAG, "sourceEntity check failed , resourceName = "
                                + resourceName + ", sourceEntity = " + sourceEntity);
                        return false;
                    }
                }
                if (null == mDest || mDest.isEmpty()) {
                    DmpLog.report(TAG, "mDest is null or is empty");
                    return false;
                }
                for (ColumnEntity destEntity : mDest) {
                    if (!destEntity.check(resourceName)) {
                        DmpLog.report(TAG, "destEntity check failed , resourceName = "
                                + resourceName + ", destEntity = " + destEntity);
                        return false;
                    }
                }
                return true;
            }

            public String getCondition() {
                return mCondition;
            }

            public List<ColumnEntity> getDest() {
                return mDest;
            }

            public String getProcessorClass() {
                return mProcessorClass;
            }

            public String getProcessorMethod() {
                return mProcessorMethod;
            }

            public String getRestoreProcessorClass() {
                return mRestoreProcessorClass;
            }

            public String getRestoreProcessorMethod() {
                return mRestoreProcessorMethod;
            }

            public List<ColumnEntity> getSource() {
                return mSource;
            }

            public String getTableName() {
                return mTableName;
            }

            @Keep
            public class ColumnEntity {
                private static final String TAG = "ColumnEntity";
                @SerializedName(value = "field")
                private String mField;
                @SerializedName(value = "id")
                private int mID;
                @SerializedName(value = "type")
                private String mType;

                public boolean check(String resourceName) {
                    if (null == mField || mField.isEmpty()) {
                        DmpLog.report(TAG, "mField is null or empty");
                        return false;
                    }
                    if (null == mType || mType.isEmpty()) {
                        DmpLog.report(TAG, "mType is null or empty");
                        return false;
                    }
                    return true;
                }

                public String getField() {
                    return mField;
                }

                public int getID() {
                    return mID;
                }

                public String getType() {
                    return mType;
                }

                private static final String TYPE_NAME_DOUBLE = "double";
                private static final String TYPE_NAME_FLOAT = "float";
                private static final String TYPE_NAME_STRING = "string";
                private static final String TYPE_NAME_INT = "int";
                private static final String TYPE_NAME_LONG = "long";
                private static final String TYPE_NAME_BOOLEAN = "boolean";
                private static final String TYPE_NAME_INTEGER = "integer";
                private static final String TYPE_NAME_BLOB = "blob";


                private static final String SQL_TYPE_NAME_REAL = "REAL";
                private static final String SQL_TYPE_NAME_TEXT = "TEXT";
                private static final String SQL_TYPE_NAME_INTEGER = "INTEGER";
                private static final String SQL_TYPE_NAME_BLOB = "blob";
                private static final String SQL_TYPE_NAME_NULL = "NULL";

                /**
                 * Maps the type name to an SQLite type regardless of case: "Boolean" gives
                 * INTEGER, "double" gives REAL, "String" gives TEXT, and an unknown name such as
                 * "date" gives "NULL". mType must be non-null, which a passing check() guarantees.
                 */
                public String parserSqliteType() {
                    // Locale.ROOT keeps the lowercasing independent of the device language, so
                    // "INT" always becomes "int".
                    String typeName = mType.toLowerCase(Locale.ROOT);
                    switch (typeName) {
                        case TYPE_NAME_STRING:
                            return SQL_TYPE_NAME_TEXT;
                        case TYPE_NAME_LONG:
                        case TYPE_NAME_INT:
                        case TYPE_NAME_INTEGER:
                        case TYPE_NAME_BOOLEAN:
                            return SQL_TYPE_NAME_INTEGER;
                        case TYPE_NAME_FLOAT:
                        case TYPE_NAME_DOUBLE:
                            return SQL_TYPE_NAME_REAL;
                        case TYPE_NAME_BLOB:
                            return SQL_TYPE_NAME_BLOB;
                        default:
                            return SQL_TYPE_NAME_NULL;
                    }
                }

                @Override
                public String toString() {
                    return "ColumnEntity{" +
                            "mField='" + mField + '\'' +
                            ", mType='" + mType + '\'' +
                            ", mID=" + mID +
                            '}';
                }
            }
            /**
             * Names a column and its type; check() requires both to be non-empty, testing the type
             * first.
             */
            public class IdentificationColumnEntity {
                private static final String TAG = "IdentificationColumnEntity";
                @SerializedName(value = "columnName")
                private String mColumnName;
                @SerializedName(value = "type")
                private String mType;

                public boolean check() {
                    if (null == mType || mType.isEmpty()) {
                        DmpLog.report(TAG, "mType is null or is empty");
                        return false;
                    }
                    if (null == mColumnName || mColumnName.isEmpty()) {
                        DmpLog.report(TAG, "mColumnName is null or is empty");
                        return false;
                    }
                    return true;
                }

                public String getColumnName() {
                    return mColumnName;
                }

                public String getType() {
                    return mType;
                }

                @Override
                public String toString() {
                    return "IdentificationColumnEntity{" +
                            "mType='" + mType + '\'' +
                            ", mColumnName='" + mColumnName + '\'' +
                            '}';
                }
            }
        }
    }

    private static final String TAG = "BackupConfigEntity";
    @SerializedName(value = "resource")
    private Map<String, ResourceConfigEntity> mResource;

    @SerializedName(value = "version")
    private int mVersion;

    /**
     * Cache keyed by processorClass as written in the config, then by method name and parameter
     * count (see getProcessorKey), so create and update processors of one name are cached apart.
     */
    private final Map<String, Map<String, Method>> mResourceClassMethodMap = new HashMap<>();

    /**
     * Keys a method by its name and parameter count: create processors take three Object[]
     * arguments and update processors five, so "merge" becomes "merge/3" or "merge/5".
     */
    public static String getProcessorKey(String processorMethod, boolean isCreate) {
        return processorMethod + (isCreate ? "/3" : "/5");
    }

    /**
     * Resolves processors for all create rules first, then for update rules; having no update
     * rules is success, while having no create rules is failure.
     */
    private boolean getProcessorClassAndMethod(ResourceConfigEntity resourceConfigEntity, String resourceName) {
        if (null == resourceConfigEntity) {
            DmpLog.report(TAG, "resourceConfigEntity is null");
            return false;
        }
        List<ResourceConfigEntity.CreateColumnsEntity> createColumns = resourceConfigEntity.getCreateColumns();
        if (null == createColumns || createColumns.isEmpty()) {
            DmpLog.report(TAG, "resourceName = " + resourceName + ", createColumns is null or is empty");
            return false;
        }
        if (!preReflectClassAndMethod(createColumns, true)) {
            return false;
        }
        List<ResourceConfigEntity.CreateColumnsEntity> updateColumns = resourceConfigEntity.getUpdateColumns();
        if (null == updateColumns || updateColumns.isEmpty()) {
            DmpLog.debug(TAG, "resourceName = " + resourceName + ", updateColumns is null or is empty");
            return true;
        }
        return preReflectClassAndMethod(updateColumns, false);
    }

    private boolean preReflectClassAndMethod(List<ResourceConfigEntity.CreateColumnsEntity> createColumns, boolean isCreate) {
        for (ResourceConfigEntity.CreateColumnsEntity createColumn : createColumns) {
            String processorClass = createColumn.getProcessorClass();
            String processorMethod = createColumn.getProcessorMethod();
            // Gets or creates the per-class map, so rules sharing a processor class share one map.
            Map<String, Method> processorMap = mResourceClassMethodMap.computeIfAbsent(processorClass,
                    k -> new HashMap<>());
            // A method already resolved with the same arity is skipped, so rules repeating a
            // processor cost one reflection lookup.
            if (processorMap.containsKey(getProcessorKey(processorMethod, isCreate))) {
                DmpLog.debug(TAG, "mResourceClassMethodMap contains " + processorMethod);
                continue;
            }
            // An unknown class key fails the whole check.
            String fullyQualifiedClass = ClassConfig.getClass(processorClass);
            if (TextUtils.isEmpty(fullyQualifiedClass)) {
                DmpLog.report(TAG, "processorClass = " + processorClass + ", processorMethod = " +
                        processorMethod + ", fullyQualifiedClass is null");
                // Returns at the first failure; methods cached for earlier rules stay in the map.
                return false;
            }
            // The lookup uses these exact parameter types, three Object[] for create and five for
            // update; a null result fails the check.
            Class<?>[] classes;
            if (isCreate) {
                classes = new Class<?>[]{ Object[].class, Object[].class, Object[].class };
            } else {
                classes = new Class<?>[]{ Object[].class, Object[].class, Object[].class,
                        Object[].class, Object[].class };
            }
            Method processor = ReflectionHelper.getMethod(fullyQualifiedClass,
                    processorMethod, classes);
            if (null == processor) {
                DmpLog.report(TAG, "processorClass = " + processorClass + ", processorMethod = " +
                        processorMethod + ", fullyQualifiedClass = " + fullyQualifiedClass + ", processor is null");
                return false;
            }
            // Stored under the same key tested above, so later rules naming this method reuse it.
            processorMap.put(getProcessorKey(processorMethod, isCreate), processor);
            mResourceClassMethodMap.put(processorClass, processorMap);
        }
        return true;
    }

    /**
     * Needs at least one resource. Names whose resource id is -1 are skipped, and any other
     * resource whose rules or processors fail makes the whole config fail. Each resource's fields
     * are checked before reflection, so reflection only sees complete rules.
     */
    public boolean check() {
        if (null == mResource || mResource.isEmpty()) {
            DmpLog.report(TAG, "mResource is null or empty");
            return false;
        }
        for (Map.Entry<String, ResourceConfigEntity> entry : mResource.entrySet()) {
            String resourceName = entry.getKey();
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (-1 == resourceId) {
                DmpLog.report(TAG, "resourceId is invalid, resourceName = " + resourceName);
                continue;
            }
            ResourceConfigEntity configEntity = entry.getValue();
            if (!configEntity.check(resourceName)) {
                DmpLog.report(TAG, "resourceName = " + resourceName +
                        ", check failed , resourceConfigEntity " + configEntity);
                return false;
            }
            if (!getProcessorClassAndMethod(configEntity, resourceName)) {
                DmpLog.report(TAG, "getProcessorClassAndMethod failed , " + configEntity);
                return false;
            }
        }
        return true;
    }

    public Map<String, ResourceConfigEntity> getResource() {
        return mResource;
    }

    /**
     * Filled only by check(), so before a successful check it may be empty or partial. The outer
     * key is the processorClass as written in the config; the inner key comes from
     * getProcessorKey.
     */
    public Map<String, Map<String, Method>> getResourceClassMethodMap() {
        return mResourceClassMethodMap;
    }

    public int getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return "BackupConfigEntity{" +
                "mResourceClassMethodMap=" + mResourceClassMethodMap +
                ", mVersion=" + mVersion +
                ", mResource=" + mResource +
                '}';
    }
}
