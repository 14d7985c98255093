package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.database.Cursor;

/**
 * The interface Assemble.
 */
public interface IAssemble {
    /**
     * 获取最后的结果.
     *
     * @return assemble后的cursor
     */
    Cursor assemble();
}
