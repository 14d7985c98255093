package com.oplus.oss.server.impl;

import android.database.Cursor;

import com.oplus.oss.server.api.CallService;

/**
 * Call service returning Cursors. CursorChannel looks these up through ServiceManager.
 */
public interface CursorHandler extends CallService<Cursor> {

}
