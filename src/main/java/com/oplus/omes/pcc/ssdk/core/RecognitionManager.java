/*
 * Loads a JSON rule configuration into an index from segment type to recognizers. It then finds
 * sensitive text by cutting the input into segments and running the indexed rules for each
 * segment's word types. If a recognition plugin is loaded, it runs on a thread pool in parallel
 * and its matches are added. The combined matches are filtered, de-overlapped, de-duplicated and
 * sorted by start offset. reload fills the shared state that recognize reads: ruleIndex,
 * languageUnicodes and region. loadRecognizePlugin, removePlugin and release control the plugin,
 * the pluginLoaded flag and nlpExecutor, and counts and timings go to PccStatistic through tasks
 * on the ExecutorHolder executor.
 */
package com.oplus.omes.pcc.ssdk.core;

import android.util.Log;

import com.oplus.omes.pcc.ssdk.constant.SegmentEnum;
import com.oplus.omes.pcc.ssdk.constant.TokenierSelectEnum;
import com.oplus.omes.pcc.ssdk.core.plugin.IRecognizePlugin;
import com.oplus.omes.pcc.ssdk.entity.DataCost;
import com.oplus.omes.pcc.ssdk.entity.DynamicRecognitionConfig;
import com.oplus.omes.pcc.ssdk.entity.MatchedText;
import com.oplus.omes.pcc.ssdk.entity.SegmentInfo;
import com.oplus.omes.pcc.ssdk.exception.DataRecognizedException;
import com.oplus.omes.pcc.ssdk.exception.ErrorCode;
import com.oplus.omes.pcc.ssdk.recognize.regex.CommonCustomRecognizer;
import com.oplus.omes.pcc.ssdk.statistic.DataTypeCountTask;
import com.oplus.omes.pcc.ssdk.statistic.FuncCostRecordTask;
import com.oplus.omes.pcc.ssdk.statistic.PccStatistic;
import com.oplus.omes.pcc.ssdk.util.AndroidLogger;
import com.oplus.omes.pcc.ssdk.util.CollectionUtils;
import com.oplus.omes.pcc.ssdk.util.ExecutorHolder;
import com.oplus.omes.pcc.ssdk.util.GsonHolder;
import com.oplus.omes.pcc.ssdk.util.MatchedTextUtils;
import com.oplus.omes.pcc.ssdk.util.MergedSegmentUtil;
import com.oplus.omes.pcc.ssdk.util.SegmentUtil;
import com.oplus.omes.pcc.ssdk.util.StringUtil2;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * All configuration and plugin state is held in public mutable fields. Only removeRule and
 * removeRulesNotIn are synchronized, so reload and plugin changes should not overlap with each
 * other.
 */
public final class RecognitionManager implements IRecognizedManager {

    private static final String TAG = "pcc-sdk";

    /**
     * Set only by the constructor. Inside this class it is read only in the reserved-type branch
     * of doRecognize.
     */
    public Map<String, List<RecognizeContext>> typeRules = null;

    /**
     * Maps a word type to the contexts that must run for segments of that type. One context object
     * is shared by every key built from the same preCheckType, so one rule can appear under
     * several keys. Lists are copy-on-write, so a tokenize call that is iterating keeps its
     * snapshot while rules are removed.
     */
    public ConcurrentHashMap<String, List<RecognizeContext>> ruleIndex;

    /**
     * Every value array is merged into one set on each doRecognize call, and matches whose senType
     * is in that set are dropped. Keys are compared with senType as well.
     */
    public final HashMap<String, String[]> reservedTypes = new HashMap<>();

    /**
     * Keyed by LanguageUnicode name. It feeds TokenizerState for word typing and the "ALL"
     * expansion in loadRules.
     */
    public ConcurrentHashMap<String, DynamicRecognitionConfig.LanguageUnicode> languageUnicodes;

    /**
     * Compared with each incoming version so that a repeated config is skipped. It is updated only
     * after languages and rules have loaded.
     */
    public String configVersion = "UNKNOWN";

    /**
     * Read by loadRules to decide which rules are enabled, so it must be set before loadRules
     * runs.
     */
    public String region = "UNKNOWN";

    /**
     * Created lazily as a synchronized list. loadRecognizePlugin allows one plugin at a time, and
     * doRecognize uses only the first element.
     */
    public List<IRecognizePlugin> plugins;

    /**
     * doRecognize submits plugin work only while this is true. removePlugin clears it before
     * touching the pool so that new calls stop submitting.
     */
    public boolean pluginLoaded = false;

    public ThreadPoolExecutor nlpExecutor = null;

    /**
     * When all threads are busy and the bounded queue is full, a submit runs the plugin on the
     * caller's thread instead of rejecting it.
     */
    public final ThreadPoolExecutor.CallerRunsPolicy callerRunsPolicy = new ThreadPoolExecutor.CallerRunsPolicy();

    /**
     * Twice the reported processor count, for example 8 processors gives 16 core threads. It is
     * used when no thread count is passed.
     */
    public final int defaultThreadNum = Runtime.getRuntime().availableProcessors() * 2;

    static {
        // 为当前类创建日志实例
        new AndroidLogger(RecognitionManager.class.toString());
    }

    @Override
    public void configLogSwitch(boolean open) {
        // Forwards the switch to the global log flag held by RecognizedBuilder.
        RecognizedBuilder.setPrintLogFlags(open);
    }

    /**
     * Only typeRules is set here. ruleIndex and languageUnicodes stay null until reload or
     * loadRules creates them.
     */
    public RecognitionManager(ConcurrentHashMap<String, List<RecognizeContext>> cfg) {
        this.typeRules = cfg;
    }

    @Override
    public void reload(byte[] config, String localRegion) {
        // Any failure below is logged and rethrown as SYS_CONFIG_LOAD_ERROR, including the
        // BIZ_INVALID_CONFIG_ERROR from validateConfig, whose message is kept. A null result from
        // Gson also ends here, through the first getVersion call.
        try {
            String content = new String(config, StandardCharsets.UTF_8);
            DynamicRecognitionConfig dynamicRecognitionConfig =
                    GsonHolder.gson
                            .fromJson(content, DynamicRecognitionConfig.class);
            // When the version matches the loaded one, the whole reload is skipped, including any
            // change of localRegion.
            if (configVersion.equals(dynamicRecognitionConfig.getVersion())) {
                Log.i(TAG, "dynamic config [" + dynamicRecognitionConfig.getVersion() +
                        "] already loaded...");
                return;
            }
            Log.i(TAG, "dynamic config [" + dynamicRecognitionConfig.getVersion() +
                    "] start load..., old version [" +
                    configVersion + "]");
            // The maps are created before validation, so a rejected config still leaves them
            // non-null and empty.
            if (ruleIndex == null) {
                ruleIndex = new ConcurrentHashMap<>();
            }

            if (languageUnicodes == null) {
                languageUnicodes = new ConcurrentHashMap<>();
            }

            // region 校验动态配置
            validateConfig(dynamicRecognitionConfig);
            // endregion

            // region 设置当前地区
            if (!StringUtil2.isEmpty(localRegion)) {
                // A non-empty argument wins. Otherwise the region comes from MatchedTextUtils. It
                // has to be set here, before loadRules filters rules by region.
                region = localRegion;
            }else {
                region = MatchedTextUtils.getLocalRegion();
            }
            Log.i(TAG, "local region: " + region);
            // endregion

            // 加载新的合并规则
            List<String> mergedKeys = dynamicRecognitionConfig.getMergedSegmentKeys();
            // An empty or missing list keeps the previous merge keys. The static field is written
            // under the MergedSegmentUtil class lock.
            if (!CollectionUtils.isCollectionEmpty(mergedKeys)) {
                synchronized (MergedSegmentUtil.class) {
                    MergedSegmentUtil.mergedKeys = mergedKeys;
                }
            }

            // Languages load before rules, so an "ALL" preCheckType expands over the language
            // names of this config as well as any names kept from earlier loads.
            loadLanguageUnicodes(dynamicRecognitionConfig.getLanguageUnicodes());
            loadRules(dynamicRecognitionConfig.getRules());
            // Recorded only after both loads succeed, so a failure leaves the old version and the
            // same config can be retried. Rule changes already made in loadRules stay in place.
            configVersion = dynamicRecognitionConfig.getVersion();
            Log.i(TAG, "dynamic config [" + dynamicRecognitionConfig.getVersion() +
                    "] load finished..., current version [" + configVersion + "]");
        } catch (Exception e) {
            String msg = "load config throe exception, e: " + e.getMessage();
            Log.e(TAG, msg);
            throw new DataRecognizedException(ErrorCode.SYS_CONFIG_LOAD_ERROR, msg);
        }
    }

    public static void validateConfig(DynamicRecognitionConfig dynamicRecognitionConfig) {
        // Checks run in order and the first missing field throws. Any exception, including a null
        // entry in the rule list, is turned into BIZ_INVALID_CONFIG_ERROR. enRegions and
        // disRegions are not checked here; loadRules treats an empty enRegions as a disabled rule.
        try {
            if (dynamicRecognitionConfig.getVersion() == null) {
                throw new IllegalArgumentException("config version can not be null");
            }
            if (dynamicRecognitionConfig.getRules() == null || dynamicRecognitionConfig.getRules().isEmpty()) {
                throw new IllegalArgumentException("custom rules can not be null");
            }
            for (DynamicRecognitionConfig.Rule rule : dynamicRecognitionConfig.getRules()) {
                if (rule.getId() == null) {
                    throw new IllegalArgumentException("rule id can not be null");
                }
                if (rule.getName() == null) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], name can not be null");
                }
                if (rule.getPreCheckTypes() == null || rule.getPreCheckTypes().isEmpty()) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], preCheckTypes can not be null");
                }
                if (rule.getSensitiveType() == null) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], sensitiveType can not be null");
                }
                if (rule.getSensitiveLevel() == null) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], sensitiveLevel can not be null");
                }
                if (rule.getPriority() == null) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], priority can not be null");
                }
                if (rule.getRegex() == null) {
                    throw new IllegalArgumentException("rule:[" + rule.getId() + "], regex can not be null");
                }
            }
        } catch (Exception e) {
            throw new DataRecognizedException(ErrorCode.BIZ_INVALID_CONFIG_ERROR, e.getMessage());
        }
    }

    @Override
    public List<MatchedText> recognize(String text, TokenierSelectEnum tokenierEnum) {
        // The tokenizer selection is not used. A null or empty text gives an empty list without
        // recording anything.
        if (text == null || text.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return doRecognize(text);
        } catch (DataRecognizedException e) {
            String msg = String.format("recognize error, code: %d, message: %s, cause: %s",
                    e.getCode(), e.getMessage(), e.getCause());
            Log.e(TAG, msg);
            PccStatistic.INSTANCE.recordFailure(msg, e.toString());
            throw e;
        } catch (Exception e) {
            // Failures other than DataRecognizedException are recorded with the full input text in
            // the detail and rethrown as BIZ_RECOGNIZE_ERROR. Recognition failures are recorded
            // and rethrown unchanged.
            String msg = String.format("recognize unspecified error, e: %s, cause: %s",
                    e.getMessage(), e.getCause());
            Log.e(TAG, msg);
            String detail = "exception:[" + e.toString() + "], text:[" + text + "]";
            PccStatistic.INSTANCE.recordFailure(msg, detail);
            throw new DataRecognizedException(ErrorCode.BIZ_RECOGNIZE_ERROR, msg);
        }
    }

    @Override
    public void setLog(Level level) {
        // A null level leaves the current logger as it is.
        if (level == null) {
            return;
        }
        RecognizedBuilder.createLog(level);
    }

    @Override
    public List<MatchedText> recognize(String text) {
        PccStatistic statistic = PccStatistic.INSTANCE;
        // The count goes up before the empty-text check, so null and empty inputs are counted as
        // well.
        statistic.updateCount("recCount", ++statistic.recCount);
        return recognize(text, TokenierSelectEnum.PunctuationCharTokenier);
    }

    @Override
    public void release() {
        // Does nothing when no plugin was loaded. Otherwise it stops new plugin submissions,
        // destroys each plugin and shuts the pool down.
        if (CollectionUtils.isListNotEmpty(plugins)) {
            pluginLoaded = false;
            for (IRecognizePlugin plugin : plugins) {
                plugin.destroy();
            }
            if (nlpExecutor != null) {
                nlpExecutor.shutdown();
            }
        }
    }

    @Override
    public boolean removePlugin(IRecognizePlugin plugin) {
        // The flag is cleared first so that doRecognize stops submitting before the plugin is
        // removed by name. It then polls up to 100 times at 100 ms, about 10 seconds, for running
        // tasks before shutting the pool down and nulling it. Both plugins and nlpExecutor must be
        // non-null here.
        pluginLoaded = false;
        plugins.removeIf(p -> p.name().equals(plugin.name()));
        int count = 0;
        while (count < 100 && nlpExecutor.getActiveCount() > 0) {
            String.format("count: [%d], running nlp task: [%d], waiting......",
                    count++, nlpExecutor.getActiveCount());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(TAG, "nlp ThreadPool error, sleep error" + e.getMessage());
            }
        }
        nlpExecutor.shutdown();
        nlpExecutor = null;
        return plugin.destroy();
    }

    @Override
    public boolean loadRecognizePlugin(IRecognizePlugin plugin, Integer threadNum) {
        if (plugins == null) {
            plugins = Collections.synchronizedList(new ArrayList<>());
        }
        // A second plugin is rejected with an unchecked exception thrown outside the try, so it
        // reaches the caller instead of returning false.
        if (!plugins.isEmpty()) {
            throw new RuntimeException("当前不支持运行多个识别插件");
        }
        try {
            // A false init returns false before any pool is built. Exceptions from init or pool
            // setup are recorded and also return false.
            boolean init = plugin.init();
            Log.i(TAG, "plugin: [" + plugin.name() + "] init, result: [" + init + "]");
            if (!init) {
                return false;
            }

            // 初始化线程池
            initThreadPool(threadNum);

            // The pool is built before the plugin is added and the flag set, so doRecognize does
            // not see pluginLoaded true before nlpExecutor exists.
            plugins.add(plugin);
            pluginLoaded = true;
            return true;
        } catch (Exception e) {
            String msg = "load nlpModel error, e: " +
                    e.getMessage() +
                    ", cause: " + e.getCause();
            String detail = String.format("threadNum:[%d], exception:[%s]", threadNum, e);
            PccStatistic.INSTANCE.recordFailure(msg, detail);
            return false;
        }
    }

    public void initThreadPool(Integer threadNum) {
        int threadSize = threadNum == null ? defaultThreadNum : threadNum;
        // The pool is rebuilt only when absent or when the wanted core size differs. Passing the
        // same count again keeps the existing pool.
        if (nlpExecutor == null || threadSize != nlpExecutor.getCorePoolSize()) {
            Log.i(TAG, String.format("NLP ThreadPool init, coreSize: %d, dftSize: %d",
                            threadSize, defaultThreadNum));
            // For example, threadNum 4 gives 4 core threads, at most 9 threads, a 300 s keep-alive
            // and a queue of 100. Threads beyond the core size start only once that queue is full.
            nlpExecutor = new ThreadPoolExecutor(
                    threadSize,
                    threadSize + 5,
                    5 * 60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(100),
                    callerRunsPolicy
            );
        }
    }

    public AbstractList<MatchedText> doRecognize(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return new ArrayList<>();
        }

        long startRecognized;
        Future<List<MatchedText>> future = null;
        // The plugin is submitted before tokenizing so that both run at the same time.
        // startRecognized stays 0 when no plugin is used.
        if (pluginLoaded && CollectionUtils.isListNotEmpty(plugins)) {
            IRecognizePlugin pluginClient = plugins.get(0);
            startRecognized = System.nanoTime();
            future = nlpExecutor.submit(() -> pluginClient.recognize(rawText));
        } else {
            startRecognized = 0;
        }

        int totalLen = rawText.length();

        // tokenize fills this with nanosecond totals for segmentation and rule matching.
        DataCost dataCost = new DataCost();
        // 文本分词
        LinkedList<MatchedText> results = tokenize(rawText, dataCost);

        // Stays 0 when no plugin ran. Otherwise it holds microseconds from submission to result,
        // which includes the time overlapped with tokenize.
        long nlpCost = 0;
        if (future != null) {
            try {
                // Blocks with no timeout until the plugin finishes. Plugin matches are appended
                // after the rule matches and get sorted together below.
                List<MatchedText> recognizedResults = future.get();
                if (CollectionUtils.isListNotEmpty(recognizedResults)) {
                    results.addAll(recognizedResults);
                }
                nlpCost = (System.nanoTime() - startRecognized) / 1000;
                Log.i(TAG, "nlp plugin result cost: [" + nlpCost +
                        "] us");
            } catch (ExecutionException e) {
                String msg = String.format("nlpModel execute recognize error, e: %s, cause: %s",
                        e.getMessage(), e.getCause());
                Log.e(TAG, msg);
                e.toString();
                throw new DataRecognizedException(ErrorCode.BIZ_PLUGIN_EXECUTE_ERROR, msg);
            } catch (InterruptedException e) {
                String msg = String.format("nlpModel recognize interrupt err, e: %s, cause: %s",
                        e.getMessage(), e.getCause());
                Log.e(TAG, msg);
                e.toString();
                throw new DataRecognizedException(ErrorCode.BIZ_PLUGIN_INTERRUPT_ERROR, msg);
            } catch (DataRecognizedException e) {
                throw e;
            }
        }

        // 若无结果直接return空
        if (CollectionUtils.isCollectionEmpty(results)) {
            // An empty result is counted as noneSense and returned as the same empty LinkedList.
            PccStatistic noneSenseStatistic = PccStatistic.INSTANCE;
            noneSenseStatistic.updateCount("noneSenseCount", ++noneSenseStatistic.noneSenseCount);
            return results;
        }

        // removeOverlaps below depends on this ordering by start offset.
        Collection <MatchedText> resultCol = sortByStart(results);

        // 验证结果是否正确
        List<MatchedText> serviceValidMatchedTexts = resultCol
                .stream()
                .filter(new ValidMatchedTextFilter())
                .collect(Collectors.toList());

        // 二次校验结果是否正确
        List<MatchedText> reValidate = resultCol
                .stream()
                .filter(serviceValidMatchedTexts::contains)
                .collect(Collectors.toList());
        // The two stream passes above keep only matches accepted by ValidMatchedTextFilter, in
        // start order. Membership in the second pass uses MatchedText equality. removeOverlaps
        // then edits this list in place.
        removeOverlaps(reValidate);

        if (reValidate.size() != 0) {
            Iterator<MatchedText> validateIt = reValidate.iterator();

            // The set is built again from every reservedTypes value on each call.
            HashSet<String> reservedIdSet = new HashSet<>(10);
            for (String[] ids: reservedTypes.values()) {
                reservedIdSet.addAll(Arrays.asList(ids));
            }
            String matchRuleId = null;
            while (validateIt.hasNext()) {
                MatchedText next = validateIt.next();
                String senType = next.getSenType();
                // Matches whose type is reserved are taken out of the result.
                if (reservedIdSet.contains(senType)) {
                    matchRuleId = senType;
                    validateIt.remove();
                }
                // Matches whose lowercased text contains that literal string are also taken out.
                if (next.getText()
                        .toLowerCase()
                        .contains("@vendor.example")) {
                    validateIt.remove();
                }
                if (reservedTypes.containsKey(senType)) {
                    if (typeRules
                            .get(senType)
                            .get(0).recognizer != null) {
                        throw new ClassCastException();
                    }
                    if (matchRuleId != null) {
                        throw null;
                    }
                    new BigDecimal(0);
                    throw null;
                }
            }
        }

        // Duplicates are dropped through MatchedText equals and hashCode. The HashSet loses order,
        // so the list is sorted by start again.
        HashSet<MatchedText> uniqueSet = new HashSet<>(reValidate);
        ArrayList<MatchedText> uniqueList = new ArrayList<>(uniqueSet);
        // Equal starts compare as 0, so the order among matches with the same start follows the
        // HashSet iteration.
        Collections.sort(uniqueList, (o1, o2) -> {
            if (o1.getStart() > o2.getStart()) {
                return 1;
            }
            if (o1.getStart().intValue() == o2.getStart()) {
                return 0;
            }
            return -1;
        });

        PccStatistic senseStatistic = PccStatistic.INSTANCE;
        // Adds the size of the list before de-duplication, so it can be larger than the size of
        // the returned list.
        senseStatistic.updateCount("senseCount", senseStatistic.senseCount += reValidate.size());

        // 每种类型上报一次数据
        HashMap<String, Integer> typeCount = new HashMap<>();
        // Counts matches per senType, for example two phone matches and one mail match give
        // {phone=2, mail=1}. reportStatistic then queues one task per type.
        reValidate.forEach(it -> {
            if (typeCount.containsKey(it.getSenType())) {
                typeCount.put(it.getSenType(), typeCount.get(it.getSenType()) + 1);
            } else {
                typeCount.put(it.getSenType(), 1);
            }
        });
        typeCount.forEach(RecognitionManager::reportStatistic);

        // 识别数据分词、分类所花费时间
        PccStatistic costStatistic = PccStatistic.INSTANCE;
        // Nanoseconds are divided down to microseconds to match nlpCost. The cost record is
        // written asynchronously on the shared executor.
        long tokenizeCost = dataCost.getTokenizeCost() / 1000;
        long recognizeCost = dataCost.getRecognizeCost() / 1000;
        ExecutorHolder holder = ExecutorHolder.getInstance();
        FuncCostRecordTask costTask = new FuncCostRecordTask(costStatistic, totalLen,
                tokenizeCost,
                recognizeCost,
                nlpCost);
        holder.executor.execute(costTask);
        return uniqueList;
    }

    public static boolean matchesId(String id, RecognizeContext ctx) {
        // id comes from a validated rule, so it is non-null here. Used as a removeIf predicate.
        return id.equals(ctx.id);
    }

    public static boolean notInList(List<String> ids, RecognizeContext ctx) {
        // Used by removeRulesNotIn to drop contexts whose rule id is absent from the latest
        // config.
        return !ids.contains(ctx.id);
    }

    public void loadRules(List<DynamicRecognitionConfig.Rule> rules) {
        if (ruleIndex == null) {
            ruleIndex = new ConcurrentHashMap<>();
        }
        // Collects every id in the config, disabled ones included. Disabled rules are already
        // removed by id inside the loop.
        ArrayList<String> ids = new ArrayList<>(rules.size());
        for (DynamicRecognitionConfig.Rule rule : rules) {
            ids.add(rule.getId());
            // A rule is dropped when the region is in disRegions, when enRegions is empty, or when
            // enRegions lacks both "*" and the region. For example, enRegions ["*"] and disRegions
            // ["IN"] drop the rule for region "IN" and keep it for "ID".
            if (CollectionUtils.isListNotEmpty(rule.getDisRegions())
                    && rule.getDisRegions().contains(region)) {
                removeRule(rule.getId());
                continue;
            }
            if (CollectionUtils.isCollectionEmpty(rule.getEnRegions())) {
                removeRule(rule.getId());
                continue;
            }
            if (!rule.getEnRegions().contains("*") && !rule.getEnRegions().contains(region)) {
                removeRule(rule.getId());
                continue;
            }

            // Old contexts for this id are removed before new ones are added, so reloading a rule
            // replaces it instead of duplicating it.
            removeRule(rule.getId());
            List<String> preCheckTypes = rule.getPreCheckTypes();
            // One recognizer is built per rule and shared by every context created for its
            // preCheckTypes.
            CommonCustomRecognizer recognizer = new CommonCustomRecognizer(rule);
            Iterator<String> iterator = preCheckTypes.iterator();
            while (iterator.hasNext()) {
                String type = iterator.next();
                RecognizeContext context = new RecognizeContext();
                context.id = rule.getId();
                context.name = rule.getName();
                context.priority = rule.getPriority();
                context.sensitiveLevel = rule.getSensitiveLevel();
                context.sensitiveType = rule.getSensitiveType();
                context.recognizer = recognizer;
                // An "ALL..." type is indexed under the CN key, under each language name and under
                // the literal type. For example "ALL_X" with languages EN and TH gives keys for
                // CN_X, EN_X, TH_X and ALL_X, assuming the CN key reads "CN". If a language name
                // equals the CN key, the same context lands twice in that list, and the distinct()
                // in tokenize drops the repeat.
                if (type.startsWith("ALL")) {
                    String cnType = type.replace("ALL", SegmentEnum.CN.getKey());
                    if (ruleIndex.containsKey(cnType)) {
                        ruleIndex.get(cnType).add(context);
                    } else {
                        List<RecognizeContext> value = new CopyOnWriteArrayList<>();
                        value.add(context);
                        ruleIndex.put(cnType, value);
                    }
                    if (languageUnicodes != null && languageUnicodes.size() > 0) {
                        languageUnicodes.entrySet().forEach(entry -> addRuleForRegion(type, context, entry));
                    }
                }
                if (ruleIndex.containsKey(type)) {
                    ruleIndex.get(type).add(context);
                } else {
                    List<RecognizeContext> value = new CopyOnWriteArrayList<>();
                    value.add(context);
                    ruleIndex.put(type, value);
                }
            }
        }

        // Drops contexts of rules that are no longer in this config. Keys whose lists become empty
        // stay in the map.
        removeRulesNotIn(ids);
    }

    /**
     * Scans every key because a rule's contexts can sit under many types.
     */
    public synchronized void removeRule(String id) {
        if (ruleIndex == null || ruleIndex.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<RecognizeContext>> entry : ruleIndex.entrySet()) {
            List<RecognizeContext> contexts = entry.getValue();
            contexts.removeIf(ctx -> matchesId(id, ctx));
        }
    }

    public synchronized void removeRulesNotIn(ArrayList<String> ids) {
        if (ruleIndex == null || ruleIndex.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<RecognizeContext>> entry : ruleIndex.entrySet()) {
            List<RecognizeContext> contexts = entry.getValue();
            contexts.removeIf(ctx -> notInList(ids, ctx));
        }
    }

    public void addRuleForRegion(String type, RecognizeContext context,
                                 Map.Entry<String, DynamicRecognitionConfig.LanguageUnicode> entry) {
        // Every "ALL" in the type is replaced with the language name, then the shared context is
        // added to that key's list.
        String keyType = type.replace("ALL", entry.getKey());
        if (ruleIndex.containsKey(keyType)) {
            ruleIndex.get(keyType).add(context);
        } else {
            List<RecognizeContext> value = new CopyOnWriteArrayList<>();
            value.add(context);
            ruleIndex.put(keyType, value);
        }
    }

    public LinkedList<MatchedText> tokenize(final String raw, DataCost dataCost) {
        // Each pass of the outer loop cuts one segment from state.pos up to and including a
        // delimiter. It gives the segment word types, may merge it with the pending previous word,
        // and runs the matching rules on it. Offsets passed to the recognizers come from the
        // segment's start index, so match positions refer to the whole text.
        LinkedList<MatchedText> matchedTexts = new LinkedList<>();
        // 加载分词信息
        TokenizerState state = new TokenizerState(raw, languageUnicodes);

        // 识别分类耗时
        long recognizeCost = 0;
        long tokenizeCost = 0;
        // Ends once pos reaches the end of the text, or when the state holds a null or empty text.
        while (true) {
            if (state.text == null
                    || state.text.length() == 0
                    || state.pos >= state.text.length()) {
                // 中英文分词结束 退出循环
                break;
            }
            // 记录分词耗时
            long startStamp = System.nanoTime();
            StringBuilder buffer = new StringBuilder();
            SegmentInfo segmentInfo = new SegmentInfo();
            List<String> types = segmentInfo.getWordTypes();
            segmentInfo.setStartIndex(state.pos);
            // 是否从这里开始的
            if (state.wordStart == -1) {
                // wordStart marks where the current unmerged word began. It is reset to -1 after a
                // word is completed, so the next segment sets it again.
                state.wordStart = state.pos;
            }
            // 是否与上一个分词合并
            boolean type = false;
            // Merging is considered only when a previous word with types is pending. canMerge
            // decides this from the pending word, and an exception there means no merge.
            if (state.pendingWord != null
                    && state.pendingTypes != null
                    && state.pendingTypes.size() > 0) {
                try {
                    type = MergedSegmentUtil.canMerge(state.pendingWord);
                } catch (Exception ignore) {
                    // ignore
                }
            }
            boolean mergeFlag = type;
            char preChar = 'z';
            while (state.pos < state.text.length()) {
                char pChar = state.text.charAt(state.pos);
                // Delimiters include ASCII and full-width comma and semicolon, the full-width
                // period, CR, LF and space. The delimiter always stays at the end of the buffer.
                if (pChar == ','
                        || pChar == ';'
                        || pChar == '，'
                        || pChar == '；'
                        || pChar == '。'
                        || pChar == '\r'
                        || pChar == '\n'
                        || pChar == ' ') {
                    // 特殊符号分词单独处理
                    // 1、预结束点 判断
                    // 2、如果前后字符为数字或字母，继续追加
                    if (pChar == '\r'
                            || pChar == '\n'
                            || pChar == ' ') {
                        // Whitespace that is not the last character keeps the segment going when
                        // it sits between digit and digit, digit and letter, or letter and digit.
                        // For example "138 1234" stays one segment, while a space between two
                        // words ends it.
                        if (state.pos < state.text.length() - 1) {
                            boolean mos = SegmentEnum.NUMBER.matches(preChar);
                            boolean cos = SegmentEnum.NUMBER.matches(state.text.charAt(state.pos + 1));
                            if ((mos && cos)
                                    || (mos && SegmentEnum.LETTER.matches(state.text.charAt(state.pos + 1)))
                                    || (SegmentEnum.LETTER.matches(preChar) && cos)) {
                                // 仍追加
                                buffer.append(pChar);
                                state.pos++;
                            } else {
                                // 当前可做预结束处理
                                buffer.append(pChar);
                                state.pos++;
                                break;
                            }
                        } else {
                            // 已经扫描到文本尾部，做判断
                            boolean isEnd = SegmentEnum.NUMBER.matches(preChar);
                            // At the final character, whitespace after a digit is kept without
                            // ending the segment. In both cases pos then reaches the end, so the
                            // inner loop stops.
                            if (isEnd) {
                                buffer.append(pChar);
                                state.pos++;
                            } else {
                                // 当前可做预结束处理
                                buffer.append(pChar);
                                state.pos++;
                                break;
                            }
                        }
                    } else {
                        // Comma, semicolon and full-width punctuation always end the segment.
                        buffer.append(pChar);
                        state.pos++;
                        break;
                    }
                } else if (pChar == '.'
                        || pChar == '$') {
                    // 前一个字符为中文时在此处分割
                    boolean isEnd2 = state.pos >= 1
                            && state.pos < state.text.length() - 1
                            && SegmentEnum.CN.matches(state.text.charAt(state.pos - 1));
                    // A dot or dollar sign splits only when it follows a CN character and is not
                    // the last character. Otherwise amounts like 1940.89 stay in one segment.
                    if (isEnd2) {
                        buffer.append(pChar);
                        state.pos++;
                        break;
                    } else {
                        // 情况一：1940.89
                        // 情况二：￥10.00
                        buffer.append(pChar);
                        state.pos++;
                    }
                } else {
                    buffer.append(pChar);
                    state.pos++;
                }
                preChar = pChar;
            }

            // 根据和语言文字关联性判断分割结果
            boolean segmentEnable = SegmentUtil.matchWordTypes(
                    state.languageUnicodes,
                    buffer.toString(),
                    types);
            // A segment with no language match at the end of the text is either merged into the
            // pending word or only gets its types, with no word set.
            if (!segmentEnable && state.pos >= state.text.length()) {
                // 已经找到文本的尾部
                // 分隔符单独返回
                // 之前的存在合并的可能性
                if (mergeFlag) {
                    // The merged word starts at wordStart minus the pending length. For example,
                    // pending "ab," and a current segment starting at 3 give a merged start of 0.
                    // The current piece becomes the new pending word.
                    String replace = buffer.toString();
                    buffer.insert(0, state.pendingWord);
                    segmentInfo.setStartIndex(state.wordStart - state.pendingWord.length());
                    state.pendingWord = replace;
                    SegmentUtil.matchWordTypes(
                            state.languageUnicodes,
                            buffer.toString(),
                            types);
                    state.wordStart = -1;
                    segmentInfo.setWord(buffer.toString());
                    segmentInfo.setWordTypes(types);
                } else {
                    state.wordStart = -1;
                    segmentInfo.setWordTypes(types);
                }
            } else if (!segmentEnable) {
                if (mergeFlag) {
                    // 命中合并规则 做之前token的合并
                    String replace = buffer.toString();
                    buffer.insert(0, state.pendingWord);
                    segmentInfo.setStartIndex(state.wordStart - state.pendingWord.length());
                    state.pendingWord = replace;
                    SegmentUtil.matchWordTypes(
                            state.languageUnicodes,
                            buffer.toString(),
                            types);
                    state.wordStart = -1;
                    segmentInfo.setWord(buffer.toString());
                    segmentInfo.setWordTypes(types);
                } else {
                    // A segment with no language match that cannot merge is handed to
                    // splitSegment, which decides the word and its types.
                    segmentInfo = state.splitSegment(buffer, segmentInfo);
                }
            } else {
                if (mergeFlag) {
                    // 命中合并规则 做之前token的合并
                    String nextToken = buffer.toString();
                    buffer.insert(0, state.pendingWord);
                    segmentInfo.setStartIndex(state.wordStart - state.pendingWord.length());
                    state.pendingWord = nextToken;
                    SegmentUtil.matchWordTypes(
                            state.languageUnicodes,
                            buffer.toString(),
                            types);
                } else {
                    // 这里视为一次分词，结束分词，记录pending信息
                    state.pendingWord = buffer.toString();
                    // A segment that matches and is not merged becomes the pending word and types
                    // that the next segment may merge with. In the merge branch above, only
                    // pendingWord changes and pendingTypes is kept.
                    state.pendingTypes = types;
                }
                state.wordStart = -1;
                segmentInfo.setWord(buffer.toString());
                segmentInfo.setWordTypes(types);
            }

            // 记录分词结束时间
            tokenizeCost += (System.nanoTime() - startStamp);

            // Rules run only for a segment that has a word and at least one type. Segments that
            // cannot be recognized still count toward tokenizeCost.
            if (!StringUtil2.isEmpty(segmentInfo.getWord())
                    && segmentInfo.getWordTypes() != null
                    && segmentInfo.getWordTypes().size() != 0) {
                // 正则表达式过滤
                // 获取分词关联的正则list
                ArrayList<RecognizeContext> ruleList = new ArrayList<>();
                // Contexts are gathered from every word type of the segment. For example, a word
                // typed both CN_X and EN_X collects both lists.
                for (String wt : segmentInfo.getWordTypes()) {
                    if (ruleIndex.containsKey(wt)) {
                        ruleList.addAll(ruleIndex.get(wt));
                    }
                }
                if (CollectionUtils.isCollectionEmpty(ruleList)) {
                    continue;
                }

                // 去除因语种不同而加载的重复规则
                List<RecognizeContext> deduplication = ruleList.stream().distinct()
                        .sorted((o1, o2) -> o2.priority - o1.priority
                        )
                        .collect(Collectors.toList());

                // Contexts are de-duplicated and ordered by priority, highest first: priorities 5
                // and 10 run 10 first. Every context still runs, and all of their matches are
                // kept.
                startStamp = System.nanoTime();
                // 做规则过滤
                Iterator<RecognizeContext> rulesIterator = deduplication.iterator();
                while (rulesIterator.hasNext()) {
                    RecognizeContext context = rulesIterator.next();
                    String token = segmentInfo.getWord();
                    // Each recognizer gets the segment word and its absolute start index, so the
                    // offsets of the matches it returns fit the full input.
                    List<MatchedText> partialResult = context.recognizer.recognize(
                            token,
                            segmentInfo.getStartIndex(),
                            context);
                    if (CollectionUtils.isListNotEmpty(partialResult)) {
                        matchedTexts.addAll(partialResult);
                    }
                }

                // 识别分类处理时间
                recognizeCost += (System.nanoTime() - startStamp);
            }
        }
        // 封装进dataCost
        dataCost.setRecognizeCost(recognizeCost);
        dataCost.setTokenizeCost(tokenizeCost);
        CollectionUtils.isCollectionEmpty(matchedTexts);
        return matchedTexts;
    }

    /**
     * Returns the same list when it is empty, otherwise a new list in ascending start order. The
     * sort is stable, so matches with equal starts keep their original order.
     */
    public static List<MatchedText> sortByStart(LinkedList<MatchedText> results) {
        // 将识别结果排序
        if (results.size() == 0) {
            return results;
        }
        return results
                .stream()
                .sorted(Comparator.comparingInt(MatchedText::getStart))
                .collect(Collectors.toList());
    }

    /**
     * Needs a list sorted by start. Each match is compared only with the last kept one. A match
     * inside it is removed, a match that contains it replaces it, and partial overlaps are kept.
     * For example, with [0,10), [2,4) and [5,8), both inner matches go, and with [0,4) then
     * [0,11), the first goes.
     */
    public static void removeOverlaps(List<MatchedText> resultList) {
        // 长句过滤掉短句
        LinkedList<MatchedText> removeOverlaps = new LinkedList<>();
        MatchedText last = null;
        for (MatchedText signalItem : resultList) {
            if (last == null) {
                last = signalItem;
            } else {
                if (last.getStart() <= signalItem.getStart()
                        && last.getEnd() >= signalItem.getEnd()) {
                    removeOverlaps.add(signalItem);
                } else if (last.getStart() >= signalItem.getStart()
                        && last.getEnd() <= signalItem.getEnd()) {
                    removeOverlaps.add(last);
                    last = signalItem;
                } else {
                    last = signalItem;
                }
            }
        }
        // List.remove(Object) takes out the first equal element, so equal duplicates are removed
        // one at a time.
        removeOverlaps.forEach(resultList::remove);
    }

    /**
     * Queues one asynchronous count task for a sensitive type and the number of matches it had in
     * this call.
     */
    public static void reportStatistic(String key, Integer value) {
        PccStatistic statistic = PccStatistic.INSTANCE;
        int count = value;
        ExecutorHolder holder = ExecutorHolder.getInstance();
        DataTypeCountTask task = new DataTypeCountTask(statistic, key, count);
        holder.executor.execute(task);
    }

    public void loadLanguageUnicodes(List<DynamicRecognitionConfig.LanguageUnicode> languageUnicodes) {
        // A null or empty list replaces the map with an empty one, which clears every language.
        // Otherwise entries are put by name into the existing map, so names from earlier configs
        // stay and a repeated name keeps its last entry.
        if (this.languageUnicodes == null) {
            this.languageUnicodes = new ConcurrentHashMap<>();
        }
        if (CollectionUtils.isCollectionEmpty(languageUnicodes)) {
            this.languageUnicodes = new ConcurrentHashMap<>();
            return;
        }
        for (DynamicRecognitionConfig.LanguageUnicode languageUnicode : languageUnicodes) {
            this.languageUnicodes.put(languageUnicode.getName(), languageUnicode);
        }
    }
}
