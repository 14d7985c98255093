/*
 * Passes only when LocaleUtils.isChineseLocale() returns true; process, the failure hook, cancels
 * the search by throwing SearchCancelException with code 34.
 */
package com.oplus.oss.enginecore.searchengine.checker;

import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.enginecore.exception.SearchCancelException;

/**
 * @ClassName: LocalLanguageChecker
 * @Description: 本地化语言判断
 */
public class LocalLanguageChecker implements SearchChecker {
    @Override
    public boolean isAvailable() {
        return LocaleUtils.isChineseLocale();
    }

    @Override
    public void process() {
        throw new SearchCancelException("local language is not supported", 34);
    }


}
