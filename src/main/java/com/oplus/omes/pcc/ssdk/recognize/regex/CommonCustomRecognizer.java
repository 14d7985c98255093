/*
 * Builds a recognizer from one DynamicRecognitionConfig.Rule. The constructor copies the rule's
 * metadata and creates pre- and post-checkers by reflection from class names under a fixed
 * package. It also compiles the rule's regex into the reusable Matcher that the base class scans
 * with. preCheck and postCheck then run those checkers in list order and stop at the first one
 * that rejects. A checker that fails to load is logged, recorded as a failure statistic and left
 * out, so the rule runs with the checkers that did load.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.core.checker.IChecker;
import com.oplus.omes.pcc.ssdk.entity.DynamicRecognitionConfig;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.statistic.PccStatistic;
import com.oplus.omes.pcc.ssdk.util.CollectionUtils;
import com.oplus.omes.pcc.ssdk.util.LogUtils2;
import com.oplus.omes.pcc.ssdk.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CommonCustomRecognizer extends AbstractCustomRecognizer {

    /**
     * A rule's className is resolved as this package prefix followed by that name.
     */
    private static final String CHECKER_PACKAGE = "com.oplus.omes.pcc.ssdk.core.checker.impl.";


    public CommonCustomRecognizer(DynamicRecognitionConfig.Rule dynamicConfigRule) {
        ruleId = dynamicConfigRule.getId();
        ruleName = dynamicConfigRule.getName();
        description = dynamicConfigRule.getDescription();
        sensitiveType = dynamicConfigRule.getSensitiveType();
        sensitiveLevel = dynamicConfigRule.getSensitiveLevel();
        preCheckTypeList = dynamicConfigRule.getPreCheckTypes();
        // Stays null when the rule lists no pre-check rules.
        List<IChecker> preCheckerList = null;
        if (CollectionUtils.isListNotEmpty(dynamicConfigRule.getPreCheckRules())) {
            preCheckerList = new ArrayList<>(dynamicConfigRule.getPreCheckRules().size());
            for (DynamicRecognitionConfig.CheckRule checkRule : dynamicConfigRule.getPreCheckRules()) {
                String packageName = CHECKER_PACKAGE + checkRule.getClassName();
                try {
                    // The rule's args object is passed as the single element of the constructor
                    // argument array.
                    preCheckerList.add((IChecker) ReflectionUtils.newInstance(packageName, new Object[]{checkRule.getArgs()}));
                } catch (Exception e) {
                    String errorMsg = "preChecker load error, config = " + packageName + "_" + checkRule.getArgs() + ", errMsg = " + e.getMessage();
                    LogUtils2.error(errorMsg);
                    PccStatistic.getInstance().recordFailure("preCheckError", errorMsg);
                }
            }
        }
        List<IChecker> postCheckerList = null;
        if (CollectionUtils.isListNotEmpty(dynamicConfigRule.getPostCheckRules())) {
            postCheckerList = new ArrayList<>(dynamicConfigRule.getPostCheckRules().size());
            for (DynamicRecognitionConfig.CheckRule checkRule : dynamicConfigRule.getPostCheckRules()) {
                String packageName = CHECKER_PACKAGE + checkRule.getClassName();
                try {
                    postCheckerList.add((IChecker) ReflectionUtils.newInstance(packageName, new Object[]{checkRule.getArgs()}));
                } catch (Exception e) {
                    String errorMsg = "postChecker load error, config = " + packageName + "_" + checkRule.getArgs() + ", errMsg = " + e.getMessage();
                    LogUtils2.error(errorMsg);
                    PccStatistic.getInstance().recordFailure("postCheckError", errorMsg);
                }
            }
        }
        // The fields are assigned only after both loops finish, each holding null or the checkers
        // that loaded.
        this.preCheckerList = preCheckerList;
        this.postCheckerList = postCheckerList;

        this.regex = dynamicConfigRule.getRegex();
        this.regexGroupIdx = dynamicConfigRule.getRegexGroupIndex();

        // An invalid regex throws PatternSyntaxException out of the constructor, and a null regex
        // throws NullPointerException.
        Pattern pattern = Pattern.compile(regex);
        // Bound to an empty string for now; each scan resets it to the real text.
        this.regexMatcher = pattern.matcher(EMPTY);
    }

    @Override
    public boolean preCheck(String text) {
        // With no pre-checkers, every text is scanned.
        if (CollectionUtils.isCollectionEmpty(preCheckerList))
            return true;
        // Every checker must accept; the first rejection ends the loop.
        for (IChecker preChecker : preCheckerList) {
            boolean preCheckOk = preChecker.preCheck(text);
            if (!preCheckOk) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean postCheck(MatchedText matchedText) {
        if (CollectionUtils.isCollectionEmpty(postCheckerList)) {
            return true;
        }
        // A null match is kept rather than sent to the checkers.
        if (matchedText == null) {
            return true;
        }
        // Each match is kept only if every post-checker accepts it.
        for (IChecker postChecker : postCheckerList) {
            boolean postCheckOk = postChecker.postCheck(matchedText);
            if (!postCheckOk) {
                return false;
            }
        }
        return true;
    }
}
