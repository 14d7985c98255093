/*
 * Runs one rule's regex over a text and returns the hits as MatchedText entries. recognize asks
 * the subclass's preCheck whether to scan at all, then regexRecognize collects every match with
 * its offsets shifted by start, then any match that the subclass's postCheck rejects is dropped.
 * Subclasses fill the protected rule fields and must set regexMatcher before recognize is called.
 * One shared Matcher is guarded by a lock, and a caller that cannot take the lock within one
 * second scans with a Matcher of its own. matched returns false unless a subclass overrides it.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import android.util.Log;

import com.oplus.omes.pcc.ssdk.constant.RecognizerDataTypeEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeContext;
import com.oplus.omes.pcc.ssdk.core.checker.IChecker;
import com.oplus.omes.pcc.ssdk.entity.DynamicRecognitionConfig;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.recognize.Recognizer;
import com.oplus.omes.pcc.ssdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;

/**
 * Generic custom identification logic
 */
public abstract class AbstractCustomRecognizer implements Recognizer {

    protected static final String EMPTY = "";

    protected String ruleId;
    protected String ruleName;
    protected String description;
    protected int sensitiveLevel;
    protected String sensitiveType;
    protected List<String> preCheckTypeList;
    protected List<DynamicRecognitionConfig.CheckRule> preCheckRuleList;
    protected String regex;
    /**
     * When null or 0, the whole match is reported; any other value selects that capturing group
     * for the text and offsets.
     */
    protected Integer regexGroupIdx;

    protected List<IChecker> preCheckerList;
    protected List<IChecker> postCheckerList;

    /**
     * Note: Matcher is not thread-safe!
     */
    protected Matcher regexMatcher;

    /**
     * Serialises use of the shared regexMatcher across threads.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public RecognizerDataTypeEnum getType() {
        return Recognizer.super.getType();
    }


    @Override
    public List<MatchedText> recognize(String text, int start, RecognizeContext recognizeContext) {
        // First check
        if (!preCheck(text)) {
            // Skipping the scan gives an empty, modifiable list rather than null.
            return new ArrayList<>(0);
        }

        // regular expression recognition
        List<MatchedText> matchedTextList = regexRecognize(text, start, recognizeContext);

        // Post-check
        if (CollectionUtils.isListNotEmpty(matchedTextList)) {
            // Entries are removed in place; regexRecognize builds a LinkedList, so removeIf works
            // on it.
            matchedTextList.removeIf(matchedText -> !postCheck(matchedText));
        }

        return matchedTextList;
    }

    @Override
    public boolean matched(String text) {
        return false;
    }

    /**
     * Pre-check (context check)
     */
    public abstract boolean preCheck(String text);

    /**
     * Post-check(result check)
     */
    public abstract boolean postCheck(MatchedText matchedText);


    private List<MatchedText> regexRecognize(String text, int start, RecognizeContext recognizeContext) {
        List<MatchedText> recognizeResultList = new LinkedList<>();
        try {
            // If the wait is interrupted, the InterruptedException is caught below and rethrown
            // wrapped in a RuntimeException. A timeout only sets locked to false.
            boolean locked = lock.tryLock(1, TimeUnit.SECONDS);
            // reset swaps in the new input and clears the previous match state, so the Matcher
            // built once in the constructor can be reused. Without the lock this call scans with a
            // Matcher of its own.
            Matcher matcher = locked ? regexMatcher.reset(text) : regexMatcher.pattern().matcher(text);
            while (matcher.find()) {
                MatchedText matchedText = new MatchedText();
                matchedText.setSenLevel(this.sensitiveLevel);
                matchedText.setSenType(this.sensitiveType);

                String matchText;
                int startPos;
                int endPos;
                if (regexGroupIdx != null && regexGroupIdx != 0) {
                    try {
                        matchText = matcher.group(regexGroupIdx);
                        startPos = matcher.start(regexGroupIdx);
                        endPos = matcher.end(regexGroupIdx);
                    } catch (IndexOutOfBoundsException ex) {
                        Log.e("pcc-sdk", String.format("matcher.group index out of bounds, regexGroupIdx: %d, sensitiveType: %s", regexGroupIdx, sensitiveType));
                        throw ex;
                    }
                } else {
                    matchText = matcher.group();
                    startPos = matcher.start();
                    endPos = matcher.end();
                }
                // Positions are relative to text, so start maps them back to the caller's larger
                // input: with start 100, a match at 5..9 is stored as 105..109.
                matchedText.setStart(startPos + start);
                matchedText.setEnd(endPos + start);
                matchedText.setText(matchText);
                if (endPos > startPos) {
                    matchedText.setLength(endPos - startPos);
                }
                // The text length overrides the span length when text is present. A group that did
                // not take part yields null text and -1 positions, so no length is set.
                if (matchText != null) {
                    matchedText.setLength(matchText.length());
                }
                recognizeResultList.add(matchedText);
            }
        } catch (Exception e) {
            String msg = "regex Matcher error, ruleId:[" + ruleId + "], senType:" + sensitiveType;
            Log.e("pcc-sdk", msg);
            throw new RuntimeException(e);
        } finally {
            // Unlocks only when this thread holds the lock; the fallback path after a timeout
            // never acquired it.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return recognizeResultList;
    }
}
