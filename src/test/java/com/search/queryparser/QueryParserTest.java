package com.search.queryparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.search.dalib.DANerTermInfo;
import com.search.dalib.NerEntity;
import com.search.queryparser.normalizer.OrNewAnalyzer;
import com.search.queryparser.strategy.GalleryCustomStrategy;
import com.search.queryparser.textparser.QueryTermInfo;
import com.search.queryparser.textparser.TermList;
import com.search.queryparser.utils.TimeRange;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryParserTest {

    private static boolean init() {
        return QueryParser.init(RuntimeEnvironment.getApplication(), false, 100, new HashSet<>());
    }

    @Test
    public void initLoadsNativeLibraryAndDictionaries() {
        assertTrue(init());
        // answered by libdalib through DAUtil's native methods
        assertEquals("会议纪要", QueryParser.normalize("會議紀要"));
    }

    @Test
    public void parseGivesTermsExpressionAndTimeRange() throws Exception {
        assertTrue(init());
        JSONObject request = new JSONObject("{\"index\":\"note\",\"keyword\":\"上周的会议纪要\","
                + "\"callingPackage\":\"com.coloros.note\",\"searchStrategy\":{\"fieldRelation\":\"UnionFieldStrategy\","
                + "\"searchFields\":[{\"fieldName\":\"title\",\"fieldBoost\":1.0,\"strategy\":\"DefaultSearchStrategy\"}]}}");

        Query query = QueryParser.parse(request);

        List<String> words = query.getTerms().stream().map(QueryTermInfo::getWord).collect(Collectors.toList());
        assertEquals(Arrays.asList("上周", "会议", "纪要"), words);
        assertEquals("($0&$1&$2)", query.getExpression());
        List<TimeRange> ranges = query.getTimeRanges().getDateRangeList();
        assertEquals(1, ranges.size());
        LocalDate lastMonday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(1);
        assertEquals(lastMonday.getYear(), (int) ranges.get(0).getYearRange().first);
        assertEquals(lastMonday.getMonthValue(), (int) ranges.get(0).getMonthRange().first);
        assertEquals(lastMonday.getDayOfMonth(), (int) ranges.get(0).getDayRange().first);
    }

    @Test
    public void orNewAnalyzerJoinsOnlyTheNonKeyTerms() {
        List<TermList.TermInfo> terms = new ArrayList<>();
        for (String type : new String[]{"ori", "key", "ori"}) {
            TermList.TermInfo term = new TermList.TermInfo();
            term.setmTermType(type);
            terms.add(term);
        }
        assertEquals("$3|$5", new OrNewAnalyzer().analyse(terms, 3));
    }

    @Test
    public void galleryExpressionOfATermWithTwoNerFieldsIsBalanced() {
        TermList termList = new TermList();
        TermList.TermInfo term = termList.addAndGetTerm("北京", 0, "mainContent", 1.0);
        List<DANerTermInfo> ners = new ArrayList<>();
        for (String name : new String[]{"location", "org"}) {
            DANerTermInfo ner = new DANerTermInfo();
            ner.setNer_name(name);
            ner.setEntity(new NerEntity[]{new NerEntity(new int[]{0}, 1, "北京", "北京")});
            ners.add(ner);
        }
        term.setNerTermInfos(ners);
        assertEquals("(((($0|$1)|($2))))|(((($3|$4)|($5))))|(((($6|$7)|($8))))",
                new GalleryCustomStrategy().generateExpression(termList, 0));
    }
}
