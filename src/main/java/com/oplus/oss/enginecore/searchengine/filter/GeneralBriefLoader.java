/*
 * Supplies one brief field's values for a search. The constructor resolves the field name to its
 * id through the current index config. The brief cursor for that index id and field id is fetched
 * from DatabaseManager the first time getBrief or getTotalBrief needs it, then reused.
 * calculatePosition records where this loader sits in the request's brief loader list, and
 * subclass filters read their value from that same slot of CombineDocInfo.getObjects(). Without
 * calculatePosition or setPos, mPos stays 0 and slot 0 is read.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.BriefFieldConfig;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.dataloader.BriefDataSource;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

import java.util.List;

public class GeneralBriefLoader implements BriefDataSource {
    protected final SearchContext mSearchContext;
    private final int mResID;
    protected RecordCursor mBriefs;
    private String mFieldName;
    private BriefFieldConfig mBriefFieldConfig;
    private short mFieldID;
    protected int mPos;

    /**
     * A field id of -1 after the short cast throws, so no loader is built for an unresolved field
     * name.
     */
    public GeneralBriefLoader(String field) {
        mSearchContext = SearchContextHolder.getContext();
        mResID = mSearchContext.getSyntaxRequest().getIndexID();
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        mFieldName = field;
        mFieldID = (short) indexConfig.getBriefFieldId(field);
        if (mFieldID == -1) {
            String errMsg = "brief field name = " +
                    field +
                    ";But brief field id get from index config is null!" +
                    "\nmaybe you request a invalid brief field?";
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Leaves the field unset. setField must be called before getBrief, or the cursor is looked up
     * with field id 0.
     */
    public GeneralBriefLoader() {
        mSearchContext = SearchContextHolder.getContext();
        mResID = mSearchContext.getSyntaxRequest().getIndexID();
    }

    @Override
    public void calculatePosition() {
        List<?> filterList = mSearchContext.getSyntaxRequest().getBriefLoaders();
        // indexOf uses equals, which this class does not override, so it finds this exact
        // instance. The result is -1 if the loader is not in the list.
        mPos = filterList.indexOf(this);
    }

    @Override
    public Object getBrief(int docId) {
        // A null cursor is not cached, so each call retries the lookup until the database returns
        // one.
        if (mBriefs == null) {
            mBriefs = DatabaseManager.getInstance().getRecord(mResID, mFieldID);
            if (mBriefs == null) {
                return null;
            }
        }
        return mBriefs.get(docId);
    }

    @Override
    public BriefFieldConfig getBriefConfig() {
        if (mBriefFieldConfig != null) {
            return mBriefFieldConfig;
        }
        // Cached after the first non-null lookup, and a null result is fetched again on the next
        // call.
        mBriefFieldConfig = mSearchContext.getIndexConfig().getBriefFieldConfig(mFieldName);
        return mBriefFieldConfig;
    }

    public int getPos() {
        return mPos;
    }

    public void setPos(int pos) {
        mPos = pos;
    }

    @Override
    public RecordCursor getTotalBrief() {
        if (mBriefs == null) {
            mBriefs = DatabaseManager.getInstance().getRecord(mResID, mFieldID);
        }
        return mBriefs;
    }

    /**
     * Must run before the first getBrief or getTotalBrief, because a cursor or field config
     * already loaded for the previous field is kept.
     */
    public void setField(String field) {
        IndexConfig indexConfig = mSearchContext.getIndexConfig();
        mFieldName = field;
        mFieldID = (short) indexConfig.getBriefFieldId(field);
        if (mFieldID == -1) {
            String errMsg = "brief field name = " +
                    field +
                    ";But brief field id get from index config is null!" +
                    "\nmaybe you request a invalid brief field?";
            throw new IllegalArgumentException(errMsg);
        }
    }
}
