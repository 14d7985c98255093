package com.oplus.oss.server.search;

import android.database.Cursor;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.AssembleFactory;
import com.oplus.oss.enginecore.searchengine.explainvalue.IAssemble;

/**
 * Default implementation of {@link ResultAssembler} that assembles the final search result Cursor.
 *
 * <p>Creates an appropriate assembler based on the search context and result list,
 * then converts the combined results into a Cursor format.
 *
 */
public class DefaultResultAssembler implements ResultAssembler {

  @Override
  public Cursor assemble(SearchContext context, CombinedResultList resultList) {
    IAssemble assemble = AssembleFactory.createForSDK(context, resultList);
    // No assembler exists for this context: returns null and records no "assembleResult" stage.
    if (assemble == null) {
      return null;
    }

    Cursor result = assemble.assemble();
    // Recorded only after assemble returns, so an assemble that throws leaves this stage
    // unrecorded.
    context.recordStage("assembleResult");

    return result;
  }
}
