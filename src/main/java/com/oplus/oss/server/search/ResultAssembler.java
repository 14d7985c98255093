package com.oplus.oss.server.search;

import android.database.Cursor;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * Interface for assembling the final search result Cursor.
 *
 * <p>Converts the combined result list into a Cursor format
 * that can be returned to the client.
 *
 */
public interface ResultAssembler {

  /**
   * Assembles the search results into a Cursor.
   *
   * @param context the search context
   * @param resultList the combined result list
   * @return the assembled Cursor containing the search results
   */
  Cursor assemble(SearchContext context, CombinedResultList resultList);
}
