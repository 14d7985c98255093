package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

public class AISearchAssembleFactory {

    private static final String TAG = "AISearchAssembleFactory";

    public static IAssemble create(SearchContext searchContext, CombinedResultList combinedResultList) {
        String index = searchContext.getSyntaxRequest().getIndex();
        // A switch on a null String throws NullPointerException, so getIndex must not return null
        // here.
        switch (index) {
            case "com.oplus.aimemory#donate_AIMemory": {
                return new AIMemoryDedupSyncAssemble(searchContext, combinedResultList);
            }
            case "com.oplus.aimemory#billsDonate_Bills": {
                return new BillDedupSyncAssemble(searchContext, combinedResultList);
            }
            case "com.coloros.filemanager#third_app_file":
            case "com.coloros.note#todo":
            case "com.oneplus.note#todo":
            case "calendar":
            case "settings": {
                return new NonChunkRelyDedupSyncAssemble(searchContext, combinedResultList);
            }
        }
        return new ChunkRelyDedupSyncAssemble(searchContext, combinedResultList);
    }
}
