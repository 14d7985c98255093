/*
 * Common contract for index field descriptors, with integer ids for each config kind and the
 * UNINITIALIZED_ID sentinel that BriefFieldConfig uses for an unresolved type.
 */
package com.oplus.oss.config.index;

public interface IFieldConfig {
    int CONFIG_TYPE_STORE = 0;
    int CONFIG_TYPE_SEARCH = 1;
    int CONFIG_TYPE_BRIEF = 2;
    int CONFIG_TYPE_SCORE = 3;
    int CONFIG_TYPE_NUM = 4;
    int CONFIG_TYPE_CHUNK = 5;
    int CONFIG_TYPE_CHUNK_SEARCH = 6;
    int CONFIG_TYPE_CHUNK_VECTOR = 7;

    int CONFIG_TYPE_CHUNK_NUM = 3;

    int UNINITIALIZED_ID = -1;

    int getConfigType();

    int getField();

    String getFieldName();

    int getFieldType();

    String getSource();

    boolean isNullable();
}
