/*
 * Builds the extras bundle for a settings async cursor. Each result's document id, as a string,
 * maps to the Intent decoded from that document's payloadSettings stored bytes. The bundle is then
 * set as the cursor's extras, and the cursor count is recorded as the search context version.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.content.Intent;
import android.os.Bundle;

import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

import java.util.Iterator;

public class SettingsSdkAsyncCursor extends SdkAsyncCursor {

    private final short mPayloadSettingsFieldId;

    public SettingsSdkAsyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns, IExtrasInfo extrasInfo) {
        super(searchContext, resultList, columns, extrasInfo);

        // Resolved before setExtra runs, because setExtra reads this id for every result.
        mPayloadSettingsFieldId = (short) mSearchContext.getIndexConfig().getStoreFieldId("payloadSettings");
        setExtra();
    }

    private void setExtra() {
        Iterator<CombineDocInfo> iterator = mResultList.iterator();
        Bundle bundle = mExtras.create(mSearchContext, mResultList);
        int pos = 0;
        while (iterator.hasNext()) {
            // mMetaDatas is read by position in step with the result iterator, so it must hold one
            // field store per result, in the same order; a null payload puts a null Intent under
            // that id.
            FieldStore fieldStore = mMetaDatas.get(pos);
            CombineDocInfo docInfo = iterator.next();
            int curDocId = docInfo.getDocId();
            byte[] payload = (byte[]) fieldStore.getFieldValue(mPayloadSettingsFieldId);
            Intent intent2 = SettingsCursorUtil.assembleIntent(payload);
            bundle.putParcelable(curDocId + "", intent2);
            pos++;
        }

        //放入filter后的数量
        setExtras(bundle);
        mSearchContext.setVersion(getCount());
    }

}
