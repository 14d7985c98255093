/*
 * Contract for buffering accepted fields per document and writing them out on save.
 */
package com.oplus.oss.enginecore.storageengine.sqlite;

import com.oplus.oss.enginecore.base.FieldProvider;

public interface RecordHandler {
    boolean handleField(int id, FieldProvider fieldProvider);

    boolean save();
}
