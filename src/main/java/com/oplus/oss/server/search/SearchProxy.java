package com.oplus.oss.server.search;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

/**
 * Interface for executing actual search operations.
 *
 * <p>This interface defines the contract for search engines to return combined
 * result lists. Implementations may use caching or other execution strategies.
 *
 */
public interface SearchProxy {

  /**
   * Executes the search and returns the combined result list.
   *
   * @param context the search context containing query and configuration
   * @return the combined result list, or null if there is none
   * @throws Exception if search fails
   */
  CombinedResultList search(SearchContext context) throws Exception;
}
