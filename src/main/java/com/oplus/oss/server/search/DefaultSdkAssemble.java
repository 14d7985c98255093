/*
 * Builds the result cursor for SDK searches: an empty MatrixCursor with the inherited columns when
 * there are no results, otherwise an SdkAsyncCursor over the combined list, the context and the
 * extras. createColumns builds a column set from fixed names, a subclass hook and flags on the
 * context's syntax and standard requests.
 */
package com.oplus.oss.server.search;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;
import com.oplus.oss.enginecore.searchengine.explainvalue.IExtrasInfo;
import com.oplus.oss.enginecore.searchengine.explainvalue.SdkAsyncCursor;
import com.oplus.oss.enginecore.searchengine.explainvalue.SyncAssemble;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DefaultSdkAssemble extends SyncAssemble {
   private static final String TAG = "DefaultSdkAssemble";

   public DefaultSdkAssemble(SearchContext context, CombinedResultList resultList, IExtrasInfo info) {
      super(context, resultList, info);
   }

   @Override
   public Cursor assemble() {
      // A null or empty list still yields a cursor, with columns but no rows, rather than null.
      if (this.mResultList == null || this.mResultList.getSize() == 0) {
         DmpLog.report("DefaultSdkAssemble", "result list is null,do not need assemble");
         return new MatrixCursor(this.mColumns);
      }

      return new SdkAsyncCursor(this.mSearchContext, this.mResultList, this.mColumns, this.mExtras);
   }

   @Override
   public String[] createColumns() {
      // A HashSet drops duplicates, so a column named by several sources appears once, and the
      // order of the returned array is unspecified.
      HashSet<String> set = new HashSet<>();
      set.add("docID");
      set.add("identification");
      set.add("hitTerms");

      List<String> columns = getExtendedColumns();

      if (columns != null && !columns.isEmpty())
      {
         set.addAll(columns);
      }

      if (mSearchContext.getSyntaxRequest().needRecallType()) {
         set.add("recallType");
      }

      if (mSearchContext.getSyntaxRequest().hasGroupBy()) {
         set.add(mSearchContext.getSyntaxRequest().getGroupBy());
      }

      if (mSearchContext.getSyntaxRequest().hasInvertedRecallScorer()) {
         set.add("score");
      }

      if (mSearchContext.getSyntaxRequest().isVectorRecall() || "mix".equals(mSearchContext.getSearchType())) {
         set.add("extends");
      }

      StandardSearchRequest standardRequest = mSearchContext.getStandardRequest();
      MixSearchRequest mixRequest = mSearchContext.getMixRequest();
      // Having neither request is an error even though the set is already filled; a mix request
      // alone passes but adds no columns of its own here.
      if (standardRequest == null && mixRequest == null) {
         throw new IllegalStateException("standard request is null!can not get columns from it");
      } else {
         if (standardRequest != null && standardRequest.getColumnNames() != null) {
            set.addAll(standardRequest.getColumnNames());
         }

         return set.toArray(new String[0]);
      }
   }

   /**
    * Hook for subclasses to add columns; the default adds none.
    */
   public List<String> getExtendedColumns() {
      return Collections.emptyList();
   }

}
