package com.search.queryparser.segmenter;

import androidx.annotation.Keep;

import com.search.dalib.SimpleTerm;

import java.util.List;

/**
 * 不同项目获取拼音接口都不同. 使用此接口去通用
 */
@Keep
public interface IPinYinHelper {
    /**
     * 获取拼音列表
     * @param originTerm
     * @return 拼音列表
     */
    List<SimpleTerm> getPinyinTerms(List<SimpleTerm> originTerm);
}
