/*
 * Finds sensitive values in a text, either with one compiled regular expression or by searching
 * for each word of a set, and returns them as MatchedText spans shifted by a caller-given offset.
 * setRecognizedConfig picks the mode from the numeric recognize type and then compiles the pattern
 * or builds the word set. It runs from the config constructor or later, and must run before
 * recognize can find anything in that mode. recognize collects spans, hands them to
 * MatchedTextUtils for adjustment, then drops those that fail the configured data constraints. All
 * calls share one Matcher field, reused through reset, so calls on one instance must not overlap.
 */
package com.oplus.omes.pcc.ssdk.recognize.regex;

import com.oplus.omes.pcc.ssdk.constant.FieldValueRecognizedTypeEnum;
import com.oplus.omes.pcc.ssdk.constant.LabelConfigModeEnum;
import com.oplus.omes.pcc.ssdk.constant.MatcherWordAlgEnum;
import com.oplus.omes.pcc.ssdk.core.RecognizeContext;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.RecognizedConfig;
import com.oplus.omes.pcc.ssdk.exception.DataRecognizedException;
import com.oplus.omes.pcc.ssdk.recognize.Recognizer;
import com.oplus.omes.pcc.ssdk.util.MatchedTextUtils;
import com.oplus.omes.pcc.ssdk.util.StringUtil2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractRegexRecognizer extends BasicAbstractRegexRecognizer implements Recognizer {
    /**
     * Until setRecognizedConfig assigns a mode, neither branch of recognize runs, so it returns an
     * empty list.
     */
    private FieldValueRecognizedTypeEnum fieldValueRecognizedTypeEnum = FieldValueRecognizedTypeEnum.NO_SUPPORT;
    private Matcher matcher;
    private HashSet<String> enumHashSet = null;
    private String regexString = null;
    private RecognizedConfig recognizedConfig = null;
    private MatcherWordAlgEnum matcherWordAlgEnum = MatcherWordAlgEnum.ALL_MATCH;
    /**
     * Only the part after the first '=' is used; setRecognizedConfig splits it on '|' into the
     * word set.
     */
    private final String countryRegexStr = "regex.Country.pattern=安道尔|阿拉伯联合酋长国|阿富汗|安提瓜和巴布达|安圭拉|阿尔巴尼亚|亚美尼亚|荷属安的列斯群岛|安哥拉|南极洲|阿根廷|东萨摩亚|奥地利|澳大利亚|阿鲁巴|奥兰群岛|阿塞拜疆|波斯尼亚和黑山共和国|巴巴多斯|孟加拉|比利时|布基纳法索|保加利亚|巴林|布隆迪|贝宁|圣巴泰勒米岛|百慕大|文莱|玻利维亚|博奈尔岛|圣尤斯特歇斯岛和萨巴岛|巴西|巴哈马|不丹|布韦岛|博茨瓦纳|白俄罗斯|伯里兹|加拿大|科库斯群岛|刚果民主共和国|中非共和国|刚果|瑞士|象牙海岸|库克群岛|智利|喀麦隆|中国|哥伦比亚|哥斯达黎加|古巴|佛得角|库拉索岛|圣诞岛|塞浦路斯|捷克共和国|德国|吉布提|丹麦|多米尼加联邦|多米尼加共和国|阿尔及利亚|厄瓜多尔|爱沙尼亚|埃及|西撒哈拉|厄里特尼亚|西班牙|埃塞俄比亚|芬兰|斐济|富克兰群岛|密克罗尼西亚|法罗群岛|法国|加蓬|英国|格林纳达|格鲁吉亚|法属圭亚那|格恩西岛|加纳|直布罗陀|格陵兰|冈比亚|几内亚|瓜德罗普岛|赤道几内亚|希腊|南乔治亚岛和南桑德韦奇岛|危地马拉|关岛|几内亚比绍共和国|圭亚那|赫德和麦克唐纳群岛|洪都拉斯|克罗地亚|海地|匈牙利|印度尼西亚|爱尔兰|以色列|曼岛|印度|英属印度洋领地|伊拉克|伊朗|冰岛|意大利|泽西岛|牙买加|约旦|日本|肯尼亚|吉尔吉斯斯坦|柬埔寨|基里巴斯|科摩罗|圣基茨和尼维斯|朝鲜|韩国|科威特|开曼群岛|哈萨克斯坦|老挝|黎巴嫩|圣卢西亚|列支敦士登|斯里兰卡|利比里亚|莱索托|立陶宛|卢森堡|拉脱维亚|利比亚|摩洛哥|摩纳哥|摩尔多瓦|黑山|圣马丁|马达加斯加|马绍尔群岛|马其顿王国|马里|缅甸|蒙古|澳门特区|美属北马里亚纳群岛|马提尼克岛|毛里塔尼亚|蒙特塞拉群岛|马耳他|毛里求斯|马尔代夫|马拉维|墨西哥|马来西亚|莫桑比克|纳米比亚|新克里多尼亚群岛|尼日尔|诺福克岛|尼日利亚|尼加拉瓜|荷兰|挪威|尼泊尔|瑙鲁|纽埃岛|新西兰|阿曼|巴拿马|秘鲁|法属玻利尼西亚|巴布亚新几内亚|菲律宾|巴基斯坦|波兰|圣皮埃尔和密克隆群岛|皮特克恩岛|波多黎哥|巴勒斯坦|葡萄牙|帕劳|巴拉圭|卡塔尔|留尼汪岛|罗马尼亚|塞尔维亚|俄罗斯|卢旺达|沙特阿拉伯|所罗门群岛|塞舌尔群岛|苏丹|瑞典|新加坡|圣赫勒拿岛|斯洛文尼亚|斯瓦尔巴特和扬马延岛|斯洛伐克|塞拉利昂|圣马力诺|塞内加尔|索马里|苏里南|南苏丹|圣多美和普林西比|萨尔瓦多|荷属圣马丁岛|叙利亚|斯威士兰|特克斯群岛和凯科斯群岛|乍得|法属南特立尼达|多哥|泰国|塔吉克斯坦|联合群岛|东帝汶|土库曼斯坦|突尼斯|汤加|土耳其|特立尼达和多巴哥|图瓦卢|台湾地区|坦桑尼亚|乌克兰|乌干达|美属小奥特兰群岛|美国|乌拉圭|乌兹别克斯坦|梵蒂冈|圣文森特和格林纳丁斯|委内瑞拉|英属维京群岛|美属维京群岛|越南|瓦努阿图|瓦利斯群岛和富图纳群岛|东萨摩亚|也门|马约特岛|南非|赞比亚|津巴布韦";

    /**
     * Trims only the source, then tests it against compareValue by the configured algorithm; for
     * example, HEAD_MATCH gives true for " abc " against "ab", while ALL_MATCH gives false; any
     * other algorithm gives false.
     */
    private boolean compareTwoData(String source, String compareValue) {
        switch (this.matcherWordAlgEnum) {
            case HEAD_MATCH:
                return source.trim().startsWith(compareValue);
            case ALL_MATCH:
                return source.trim().equals(compareValue);
            case END_MATCH:
                return source.trim().endsWith(compareValue);
            case INDEX_OF:
                return source.trim().indexOf(compareValue) != -1;
            default:
                return false;
        }
    }

    public Matcher getMatcher() {
        return this.matcher;
    }

    public RecognizedConfig getRecognizedConfig() {
        return this.recognizedConfig;
    }

    @Override // com.oplus.omes.pcc.ssdk.recognize.Recognizer
    public boolean matched(String str) {
        // Needs a pattern compiled by setRecognizedConfig or setSensitiveDataReflex; true if any
        // match occurs anywhere in str.
        return getMatcher().reset(str).find();
    }

    public AbstractRegexRecognizer(RecognizedConfig recognizedConfig) {
        setRecognizedConfig(recognizedConfig);
    }

    public AbstractRegexRecognizer() {
    }

    @Override // com.oplus.omes.pcc.ssdk.recognize.Recognizer
    public List<MatchedText> recognize(String str, int offset, RecognizeContext context) {
        LinkedList<MatchedText> list = new LinkedList<>();
        // A null mode falls back to regex matching.
        if (this.fieldValueRecognizedTypeEnum == null) {
            this.fieldValueRecognizedTypeEnum = FieldValueRecognizedTypeEnum.REGEX;
        }
        if (this.fieldValueRecognizedTypeEnum == FieldValueRecognizedTypeEnum.ENUM_TYPE) {
            // Each word is scanned on its own, so results are grouped by word in set iteration
            // order, and spans of different words may overlap.
            for (String word : this.enumHashSet) {
                String remaining = str.trim();
                // position in str where the remaining text starts
                int consumed = str.indexOf(remaining);
                while (remaining != null && remaining.length() > 0) {
                    int indexOf = remaining.indexOf(word);
                    // Stops at the last occurrence; the empty-word check also prevents an endless
                    // loop, since an empty word would match at 0 without advancing.
                    if (indexOf == -1 || word.length() == 0 || remaining.length() - word.length() < 0) {
                        break;
                    }
                    MatchedText text = new MatchedText();
                    text.setText(word);
                    // Tracing " ab ab" with word "ab" and offset 10: the first span is 11 to 13;
                    // then consumed becomes 3 and remaining " ab", so the second span is 14 to 16,
                    // matching its place in str plus 10.
                    text.setStart(consumed + indexOf + offset);
                    text.setEnd(consumed + word.length() + indexOf + offset);
                    text.setSenLevel(context.senLevel);
                    text.setSenType(context.senType);
                    text.setLength(word.length());
                    list.add(text);
                    consumed += word.length() + indexOf;
                    // Skipping past the whole word makes the matches of one word non-overlapping.
                    remaining = remaining.substring(word.length() + indexOf);
                }
            }
        } else if (this.fieldValueRecognizedTypeEnum == FieldValueRecognizedTypeEnum.REGEX) {
            Matcher matcher = getMatcher().reset(str);
            if (matcher == null) {
                return list;
            }
            // Each find resumes after the previous match; positions are relative to str, so offset
            // maps them into the caller's text.
            while (matcher.find()) {
                String group = matcher.group();
                int start = matcher.start();
                int end = matcher.end();
                MatchedText text = new MatchedText();
                text.setText(group);
                text.setStart(start + offset);
                text.setEnd(end + offset);
                if (end > start) {
                    text.setLength(end - start);
                }
                if (group != null) {
                    text.setLength(group.length());
                }
                text.setSenLevel(context.senLevel);
                text.setSenType(context.senType);
                list.add(text);
            }
        }
        // Adjustment runs only on a non-empty list; its effect lives in MatchedTextUtils.
        if (list.size() >= 1) {
            MatchedTextUtils.adjustMatchedTexts(list, this.recognizedConfig);
        }
        if (list.size() >= 1) {
            Iterator<MatchedText> iterator = list.iterator();
            while (iterator.hasNext()) {
                // Reading the data type and relation here needs recognizedConfig to be set
                // whenever matches exist.
                if (!MatchedTextUtils.checkDataConstraints(iterator.next(),
                        this.recognizedConfig.getRecognizeParam().getDataType(),
                        this.recognizedConfig.getRecognizeParam().getDataConstraintsRelation())) {
                    iterator.remove();
                }
            }
        }
        return list;
    }

    public void setRecognizedConfig(RecognizedConfig recognizedConfig) {
        this.recognizedConfig = recognizedConfig;
        // The integer is matched against enum ordinals; a value with no matching ordinal falls
        // through to the exception at the end.
        int fieldValueRecognizeType = recognizedConfig.getRecognizeParam().getFieldValueRecognizeType();
        for (FieldValueRecognizedTypeEnum fieldValueRecognizedTypeEnum : FieldValueRecognizedTypeEnum.values()) {
            if (fieldValueRecognizedTypeEnum.ordinal() == fieldValueRecognizeType) {
                this.fieldValueRecognizedTypeEnum = fieldValueRecognizedTypeEnum;
                // The word-compare algorithm is taken from the config for every mode, though only
                // compareTwoData reads it.
                this.matcherWordAlgEnum = recognizedConfig.getRecognizeParam().getMatcherWordAlgType();
                int ordinal = this.fieldValueRecognizedTypeEnum.ordinal();
                // Ordinals 0 and 1 compile a pattern, ordinal 2 builds a word set, and any other
                // ordinal only records the mode.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        // Outside config-file mode, the word set comes ready-made from the
                        // parameters instead of being parsed from the expression.
                        if (recognizedConfig.getLabelConfigModeEnum() != LabelConfigModeEnum.LabeleFromConfigFile) {
                            this.enumHashSet = recognizedConfig.getRecognizeParam().getFieldValueDirectorMatcherSet();
                            return;
                        }
                        String regexExpression = recognizedConfig.getRecognizeParam().getRegexExpression();
                        if (regexExpression == null || regexExpression.length() == 0) {
                            if (recognizedConfig.getSenLabelCode().equalsIgnoreCase("Country")) {
                                // Writes the built-in list into the shared config's parameters, so
                                // later readers of that config see it as the expression.
                                recognizedConfig.getRecognizeParam().setRegexExpression(this.countryRegexStr.substring(this.countryRegexStr.indexOf('=') + 1));
                                regexExpression = recognizedConfig.getRecognizeParam().getRegexExpression();
                            } else {
                                throw new DataRecognizedException("reflexStr is null,sensitiveType:" + recognizedConfig.getSenLabelCode());
                            }
                        }
                        // Splitting on an escaped '|' yields the literal words; duplicates
                        // collapse in the HashSet.
                        String[] split = regexExpression.split("\\|");
                        if (split != null && split.length > 0) {
                            this.enumHashSet = new HashSet<>(Arrays.asList(split));
                        }
                    }
                } else {
                    // An empty expression leaves the matcher unset, so regex recognition would
                    // then fail on the null matcher.
                    this.regexString = recognizedConfig.getRecognizeParam().getRegexExpression();
                    if (!StringUtil2.isEmpty(this.regexString)) {
                        this.matcher = Pattern.compile(this.regexString).matcher("");
                    }
                }
                return;
            }
        }
        // Reached only when no enum ordinal equals the configured type, for example a negative
        // value.
        throw new DataRecognizedException(String.format("Unrecognized recognize type:%d", Integer.valueOf(fieldValueRecognizeType)));
    }

    public void setSensitiveDataReflex(String str) {
        // Replaces the pattern without changing the mode, so it takes effect in recognize only in
        // regex mode; matched uses it in any mode.
        this.matcher = Pattern.compile(str).matcher("");
    }
}
