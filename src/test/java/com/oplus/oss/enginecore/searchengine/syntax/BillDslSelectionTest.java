package com.oplus.oss.enginecore.searchengine.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.indexengine.IndexWriter;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.utils.SelectionManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.server.index.IndexDataHelper;
import com.oplus.oss.server.search.StructuredRequest;
import com.oplus.oss.server.search.StructuredRequestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structured (DSL) bill search: the request info a caller sends is parsed into a BillStructuredRequest,
 * SearchSyntaxBuilder makes the hard block (time range BETWEEN, transaction type, status), and
 * SelectionManager runs it as SQL over the bills database that the index path filled.
 */
@RunWith(RobolectricTestRunner.class)
public class BillDslSelectionTest {
    private static final String RES = "com.oplus.aimemory#billsDonate_Bills";

    @Before
    public void attachContext() {
        // what DmpApplication.attachBaseContext does, until the manifest names the application
        ContextUtils.attachContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hardBlockSelectsBillsInTimeRangeOfTypeAndStatus() throws Exception {
        int resId = ConfigManager.getInstance().getResourceId(RES);
        long jan1 = millis("2025-01-01T00:00:00");
        long jan31 = millis("2025-01-31T23:59:59");
        Bundle data = new Bundle();
        data.putStringArray("identification", new String[]{"b1", "b2", "b3", "b4", "b5"});
        data.putLongArray("checksum", new long[]{1, 2, 3, 4, 5});
        data.putStringArray("merchantName", new String[]{"食堂", "公司", "超市", "咖啡店", "书店"});
        data.putLongArray("transactionTime", new long[]{jan1 + 3600_000L, jan1 + 7200_000L, jan31 + 1000L, jan1 + 86400_000L, jan31});
        data.putStringArray("transactionType", new String[]{"expenses", "income", "expenses", "expenses", "expenses"});
        data.putStringArray("status", new String[]{"0", "0", "0", "1", "0"});
        assertTrue(IndexWriter.create(resId, false).addRecords(
                IndexDataHelper.buildDataRecords(ConfigManager.getInstance().getIndexConfig(resId), data), false, false));

        StructuredRequest request = StructuredRequestParser.parseStructuredRequest(Map.of("queryType", "Bill",
                "billRequestDetails", "{\"queryType\":\"Bill\",\"startTime\":[\"2025-01-01T00:00:00\"],"
                        + "\"endTime\":[\"2025-01-31T23:59:59\"],\"transactionType\":1}"));
        SearchContext context = new SearchContext();
        SyntaxRequest syntax = new SyntaxRequest();
        syntax.setIndex(RES);
        syntax.setIndexID(resId);
        context.setSyntaxRequest(syntax);
        context.setSyntaxState(SearchSyntaxBuilder.buildRequest(request, "一月支出", 10));

        Set<Integer> ids = SelectionManager.Companion.getInstance().getAvailableIds(context);
        // b1 and b5 (the range's last second counts); b2 is income, b3 after the range, b4 not status 0
        Set<Integer> expected = new HashSet<>();
        for (int id : DatabaseManager.getInstance().getIdsByNames(resId, List.of("b1", "b5"))) {
            expected.add(id);
        }
        assertEquals(String.valueOf(SelectionManager.Companion.getInstance().getAvailableSelection(context)), expected, ids);
    }

    private static long millis(String dateTime) {
        return LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
