/*
 * Declines every field by default, for handlers that only buffer whole records and save them.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import com.oplus.oss.enginecore.base.FieldProvider;

public interface DefaultRecordHandler extends RecordHandler {
    @Override
    default boolean handleField(int id, FieldProvider fieldProvider) {
        return false;
    }
}
