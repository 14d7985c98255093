package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;

/**
 * IAssemblePlugin interface.
 *
 */
public interface IAssemblePlugin {
    /**
     * 返回assemble后的游标.
     *
     * @return 游标
     */
    Cursor assembleResult();
}
