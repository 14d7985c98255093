package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.util.SparseArray;

import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 自定义高亮（Title）.
 *
 */
public interface IHighlighter {
    /**
     * 自定义title的高亮逻辑.
     *
     * @param context 检索上下文
     * @param fieldStore 传入原doc的所有字段
     * @param hitDocData 命中docId以及其field对应数据
     * @param orderedHitField 命中的field排序
     * @return key:字段名称，value:命中结果集
     */
    Map<String, JSONObject> highlight
        (SyntaxRequest context, FieldStore fieldStore, SparseArray<Long> hitDocData,
         CombineDocInfo orderedHitField);
}
