/*
 * Chooses and initializes the assembler for a search request. create first sends the ai, sniffing
 * and sniffing_condition search types to AISearchAssembleFactory, then switches on the index name.
 * App, calendar and gallery use AsyncAssemble with default extras; recorder and settings get their
 * own extras; file picks one of three file assemblers; two SDK indexes go to createForSDK. Any
 * other index is rejected with IllegalRequestArgumentException code 5. Assemblers built directly
 * by this factory have init called before they are returned.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.Checkable;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.server.search.DefaultSdkAssemble;
import com.oplus.oss.server.search.SearchFactory;
import com.oplus.oss.server.search.SettingsSdkAssembler;

public class AssembleFactory {

    private static final String TAG = "AssembleFactory";

    public static IAssemble create(SearchContext searchContext, CombinedResultList combinedResultList, Checkable isDonateFileSearchReady) {
        // getSearchType is dereferenced here, so it must not be null. createForSDK compares
        // against the literal first and so tolerates null.
        if (searchContext.getSearchType().equals("ai")
                || searchContext.getSearchType().equals("sniffing")
                || searchContext.getSearchType().equals("sniffing_condition")) {
            return AISearchAssembleFactory.create(searchContext, combinedResultList);
        }

        AbstractAssemble iAssemble;
        String index = searchContext.getSyntaxRequest().getIndex();
        // getIndex must not be null; a switch on null throws NullPointerException instead of
        // reaching the default branch.
        switch (index) {
            case "localApp":
            case "calendar":
            case "gallery": {
                iAssemble = new AsyncAssemble(searchContext, combinedResultList, new DefaultExtrasInfo());
                break;
            }
            case "recorder": {
                iAssemble = new AsyncAssemble(searchContext, combinedResultList, new RecorderExtrasInfo());
                break;
            }
            case "file": {
                // For file, the owork source takes priority. Otherwise the readiness check chooses
                // the third-app-file assembler over the plain file one. resolveSource must not
                // return null.
                if (searchContext.resolveSource().equals("owork")) {
                    iAssemble = new FileAsyncAdaptedOworkAssemble(searchContext, combinedResultList, new FileExtrasInfo());
                } else {
                    if (isDonateFileSearchReady.isReady()) {
                        iAssemble = new FileByThirdAppFileAsyncAssemble(searchContext, combinedResultList, new FileExtrasInfo());
                    } else {
                        iAssemble = new FileAsyncAssemble(searchContext, combinedResultList, new FileExtrasInfo());
                    }
                }
                break;
            }
            case "settings": {
                iAssemble = new SettingsSyncAssemble(searchContext, combinedResultList, new SettingsExtrasInfo());
                break;
            }
            case "com.coloros.note#note":
            case "com.oplus.aimemory#donate_AIMemory": {
                // Returns directly because createForSDK initializes what it builds itself, so the
                // shared init below is skipped.
                return createForSDK(searchContext, combinedResultList);
            }
            default: {
                String es = "AssembleFactory index:" + index + " not support";
                DmpLog.error(TAG, es);
                throw new IllegalRequestArgumentException(es, 5);
            }
        }
        // Fills mColumns, which the assembler's cursor needs.
        iAssemble.init();

        return iAssemble;
    }


    /**
     * SDK entry point, also reached from create. Checks run in this order: an empty index is
     * rejected, then mix, then ai, then settings versus the default SDK assembler whose extras
     * come from SearchFactory.
     */
    public static IAssemble createForSDK(SearchContext searchContext, CombinedResultList combinedResultList) {

        String index = searchContext.getSyntaxRequest().getIndex();
        if (TextUtils.isEmpty(index)) {
            String es = "AssembleFactory index is empty";
            DmpLog.error(TAG, es);
            throw new IllegalRequestArgumentException(es, 5);
        }

        // mix is checked before ai. The sniffing types are not routed to the AI factory on this
        // path and fall through to the index-based choice.
        if ("mix".equals(searchContext.getSearchType())) {
            AbstractAssemble iAssemble = new MixSearchAssemble(searchContext, combinedResultList);
            iAssemble.init();
            return iAssemble;
        }

        if ("ai".equals(searchContext.getSearchType())) {
            return AISearchAssembleFactory.create(searchContext, combinedResultList);
        }

        AbstractAssemble iAssemble;
        if ("settings".equals(index)) {
            iAssemble = new SettingsSdkAssembler(searchContext, combinedResultList, new SettingsExtrasInfo());
        } else {
            IExtrasInfo iExtrasInfo = SearchFactory.createExtrasInfo(searchContext);
            iAssemble = new DefaultSdkAssemble(searchContext, combinedResultList, iExtrasInfo);
        }
        iAssemble.init();

        return iAssemble;
    }
}
