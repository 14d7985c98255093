/*
 * Holds shared configuration values: the JSON config file names, string keys for work types, terms
 * and trigger conditions, and regular expressions that check condition strings. It also holds
 * numeric codes for the reasons work creation or a further batch is dropped, plus default
 * thresholds. Every member is a compile-time constant, so its value is inlined into callers, and
 * changing it means recompiling those callers.
 */
package com.oplus.oss.config;

public class ConfigConstants {
    /**
     * -1 lies outside any non-negative version number. UNLIMITED_VALUE shares the same -1, so only
     * the constant in use tells the two meanings apart.
     */
    public static final int INVALID_CONFIG_VERSION = -1;
    
    /**
     * Every file name below ends with the same text as FILE_FORMAT.
     */
    public static final String WORK_CONFIG_FILE_NAME = "WorkConfig.json";
    public static final String OSS_CONFIG_FILE_NAME = "OSSConfig.json";
    public static final String OCR_CONFIG_FILE_NAME = "OCRConfig.json";
    public static final String RULE_CONFIG_FILE_NAME = "RuleConfig.json";
    public static final String RULE_SNIFFER_APP_NAME = "SnifferRuleConfig.json";
    public static final String ASSET_CONFIG_FILE_NAME = "AssetConfig.json";
    public static final String INDEX_CONFIG_FILE_NAME = "IndexConfig.json";
    public static final String CHUNK_CONFIG_FILE_NAME = "ChunkConfig.json";
    public static final String LISTEN_CONFIG_FILE_NAME = "ListenConfig.json";
    public static final String COMPAT_CONFIG_FILE_NAME = "CompatConfig.json";
    public static final String RESOURCE_CONFIG_FILE_NAME = "ResourceConfig.json";
    public static final String LOCAL_APP_SYNONYMS_CONFIG_FILE_NAME = "LocalAppSynonymsConfig.json";
    public static final String LLM_REQUEST_FILE_NAME = "LLMRequest.json";
    public static final String RUS_CONFIG_FILE_NAME = "RUSConfig.json";

    public static final String FILE_FORMAT = ".json";
    public static final String DIR_SLASH = "/";
    public static final String FILE_UNDERLINE = "_";

    public static final String APP_TYPE_EXPORT = "export";
    public static final String APP_TYPE_DOMESTIC = "domestic";

    /**
     * Work types are matched as exact strings. Most values end in Work, but checkIndex,
     * textTransform and getThumbnail do not, so a name cannot be built by appending a suffix.
     */
    public static final String WORK_FULL_DELETE = "fullDeleteWork";
    public static final String WORK_DELETE = "deleteWork";
    public static final String WORK_ADD = "addWork";
    public static final String WORK_CLEAR_TTL = "clearTtlWork";
    public static final String WORK_CLEAR_INDEX = "clearIndexWork";
    public static final String WORK_TRY_CLEAR_INDEX = "tryClearIndexWork";
    public static final String WORK_COMPLETE_KEYWORD_INDEX = "completeKeywordIndexWork";
    public static final String WORK_UPDATE = "updateWork";
    public static final String WORK_REARRANGE = "rearrangeWork";
    public static final String WORK_STATISTICS = "statisticsWork";
    public static final String WORK_VECTORIZE = "vectorizeWork";
    public static final String WORK_TEXT_EXTRACT = "textExtractWork";
    public static final String WORK_THEME_EXTRACT = "themeExtractWork";
    public static final String WORK_FILL_OCR_LOCATION = "fillOcrLocationWork";
    public static final String WORK_CHECK_INDEX = "checkIndex";
    public static final String WORK_TEXT_TRANSFORM = "textTransform";
    public static final String WORK_ON_RECEIVE = "onReceiveWork";
    public static final String WORK_FULL_QUERY = "fullQueryWork";
    public static final String WORK_FAST_SYNC = "fastSyncWork";
    public static final String WORK_INIT = "initWork";
    public static final String WORK_ON_DELETE = "onDeleteWork";
    public static final String WORK_ON_CHANGE = "onChangeWork";
    public static final String WORK_QUERY_GENERATED = "queryGeneratedWork";
    public static final String WORK_CUSTOM = "customWork";
    public static final String WORK_DOC_TEXT_REVIEW = "docTextReviewWork";
    public static final String WORK_CHUNK_TEXT_REVIEW = "chunkTextReviewWork";
    public static final String WORK_GET_THUMBNAIL = "getThumbnail";
    public static final String WORK_TEXT_UNFREEZE = "textUnfreezeWork";

    public static final String WORK_TERM_SHORT = "short";
    public static final String WORK_TERM_MEDIUM = "medium";
    public static final String WORK_TERM_LONG = "long";

    public static final String VALIDATE_VECTOR = "validateVector";

    public static final String SCREEN_ON = "on";
    public static final String SCREEN_OFF = "off";
    public static final String SCREEN_KEY_GUARD = "keyGuard";
    public static final String SCREEN_NOT_KEY_GUARD = "notKeyGuard";
    /**
     * Accepts one or more of the four tokens joined by single bars, with no spaces. "on",
     * "off|keyGuard" and even "on|on" match as a whole string, but "off|" fails because each bar
     * needs a following token.
     */
    public static final String SCREEN_REGEX = "(on|off|keyGuard|notKeyGuard)(\\|(on|off|keyGuard|notKeyGuard))*";

    public static final String POWER_CHARGING = "charging";
    public static final String POWER_FULL = "full";
    public static final String POWER_HIGH = "high";
    public static final String POWER_NOT_LOW = "notLow";
    public static final String POWER_EXTRA_HIGH = "extraHigh";
    /**
     * Same shape as SCREEN_REGEX over the five power tokens, for example "charging|notLow".
     */
    public static final String POWER_REGEX = "(charging|full|high|notLow|extraHigh)(\\|(charging|full|high|notLow|extraHigh))*";

    public static final String DIFF_MODE_ADD = "add";
    public static final String DIFF_MODE_AUTO = "auto";

    public static final String AND_SYMBOL = "&";
    public static final String OR_SYMBOL = "|";
    /**
     * String.split takes a regular expression, so the bar is escaped here. "on|keyGuard" splits
     * into on and keyGuard, while splitting on OR_SYMBOL would match the empty string and break
     * between every character.
     */
    public static final String SPLIT_OR_SYMBOL = "\\|";
    public static final String TIME_SPLICER = ",";

    // index status
    public static final String INDEX_STATUS_NONE = "none";
    public static final String INDEX_STATUS_SUCCEED = "succeed";
    public static final String INDEX_STATUS_FAILED = "failed";

    // create drop
    public static final int CREATE_PASS = 0;
    /**
     * Codes 0 through 14 are distinct within this family, and 0 means the work passes. The
     * MORE_BATCH family below reuses the same small numbers for other reasons, so 2 means query
     * time here but power consumed there, and a code can only be read together with its family.
     */
    public static final int CREATE_DROP_BY_OTHERS = 1;
    public static final int CREATE_DROP_BY_QUERY_TIME = 2;
    public static final int CREATE_DROP_BY_INDEX_STATUS = 3;
    public static final int CREATE_DROP_BY_INTERVAL = 4;
    public static final int CREATE_DROP_BY_DELETED_DOCS = 5;
    public static final int CREATE_DROP_BY_REBUILD_FLAG = 6;
    public static final int CREATE_DROP_BY_INDEX_CHECK_FLAG = 7;
    public static final int CREATE_DROP_BY_DROP = 8;
    public static final int CREATE_DROP_BY_BLOCK = 9;
    public static final int CREATE_DROP_BY_SYSTEM_HIGH_LOAD = 10;
    public static final int CREATE_DROP_BY_HIGH_TEMPERATURE = 11;
    public static final int CREATE_DROP_BY_LOW_POWER = 12;
    public static final int CREATE_DROP_BY_SCREEN_STATUS = 13;
    public static final int CREATE_DROP_BY_CHARGING_FORCED = 14;

    // more batch
    public static final int MORE_BATCH_PASS = 0;
    public static final int MORE_BATCH_DROP_BY_OTHERS = 1;
    public static final int MORE_BATCH_DROP_BY_POWER_CONSUMED = 2;
    public static final int MORE_BATCH_DROP_BY_TEMPERATURE_CONSUMED = 3;
    public static final int MORE_BATCH_DROP_BY_LIMIT = 4;
    public static final int MORE_BATCH_DROP_BY_CHARGING_FORCED = 5;
    public static final int MORE_BATCH_DROP_BY_WORK_TIME_EXCEED = 6;
    public static final int MORE_BATCH_DROP_BY_LOW_POWER = 7;
    public static final int MORE_BATCH_DROP_BY_HIGH_TEMPERATURE = 8;

    // temperature
    public static final int HIGH_TEMPERATURE_FOR_UPDATE = 50;
    public static final int HIGH_TEMPERATURE_FOR_DAILY_TASK = 38;
    public static final int HIGH_TEMPERATURE_DEFAULT = 37;

    public static final int POWER_CONSUMED_DEFAULT = 2;
    public static final int TEMPERATURE_CONSUMED_DEFAULT = 2;

    // rearrange
    public static final int REARRANGE_CYCLE_DEFAULT = 2000;
    public static final int REARRANGE_DELETED_COUNT_DEFAULT = 500;
    public static final int REARRANGE_DELETED_RATIO_DEFAULT = 10;
    public static final int REARRANGE_BATCH_DEFAULT = 100;
    /**
     * The factors read as 20 hours in milliseconds: 1000 × 60 × 60 × 20 = 72,000,000. The product
     * is computed in int before widening to long, so it stays exact only below Integer.MAX_VALUE,
     * about 24.8 days at this scale.
     */
    public static final long REARRANGE_INTERVAL_DEFAULT = 1000 * 60 * 60 * 20;
    public static final String INDEX_REBUILD_FLAG = "IndexRebuildFlag";
    /**
     * Three states rather than a boolean, so a flag never set (0) differs from one explicitly set
     * false (2).
     */
    public static final int REBUILD_FLAG_NONE = 0;
    public static final int REBUILD_FLAG_TRUE = 1;
    public static final int REBUILD_FLAG_FALSE = 2;
    /**
     * Matches digits, then a bar or ampersand, then a percentage from 0% to 100%. "500|10%" and
     * "500&100%" pass, but "500|101%" and "500|05%" fail, since the optional leading digit cannot
     * be 0 and 100 is the only three-digit value. The ceiling equals PERCENT_MAX.
     */
    public static final String DELETED_DOCS_REGEX = "[0-9]+[\\|&]([1-9]?[0-9]{1}%|100%){1}";
    public static final int PERCENT_MAX = 100;


    // work
    public static final String DROP_KEY = "work_drop";
    public static final String INTERVAL_KEY = "work_create_interval";

    public static final int MAX_DOC_ID = 200000;

    // unlimited
    public static final int UNLIMITED_VALUE = -1;

    public static final int TEXT_REVIEW_WORK_DAILY_ONE_TIME_LIMIT = 150;
    public static final int TEXT_REVIEW_WORK_ONCHANGE_ONE_TIME_LIMIT = 5;

    public static final String RESOURCE_RESERVED_DEST_FIELD_CHECKSUM = "checksum";
    public static final String RESOURCE_RESERVED_DEST_FIELD_IDENTIFICATION = "identification";
    public static final String RESOURCE_RESERVED_DEST_FIELD_HIGHLIGHT = "highlight";

    /**
     * Shares 0 with CREATE_PASS, MORE_BATCH_PASS and REBUILD_FLAG_NONE, so the value alone does
     * not say which meaning applies.
     */
    public static final int UNKNOWN_VALUE = 0;
}
