/*
 * Decides whether a search can be answered without running the search plugin. The settings index
 * first waits for its non-index work to finish, and every other index tries the context's page
 * cache. Anything not answered that way goes to the context's search plugin.
 */
package com.oplus.oss.server.search;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.PageCache;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsCursorUtil;

public class DefaultSearchProxy implements SearchProxy {
   @Override
   public CombinedResultList search(SearchContext context) throws Exception {
      if ("settings".equals(context.getSyntaxRequest().getIndex())) {
         // An unfinished settings index returns null, which callers receive in place of results.
         if (!SettingsCursorUtil.isNonIndexFinished()) {
            DmpLog.error("DefaultSdkSearchProxy", "nonIndex is not finish!");
            return null;
         }
      } else {
         PageCache cache = context.getPageCache();
         if (cache != null) {
            CombinedResultList cached = cache.getResult(context);
            if (cached != null) {
               DmpLog.info("DefaultSdkSearchProxy", "hit page cache!");
               return cached;
            }

            DmpLog.info("DefaultSdkSearchProxy", "do not hit page cache, start search");
         } else {
            DmpLog.info("DefaultSdkSearchProxy", "page cache is null!!");
         }
      }

      return context.getSearchPlugin().search();
   }
}
