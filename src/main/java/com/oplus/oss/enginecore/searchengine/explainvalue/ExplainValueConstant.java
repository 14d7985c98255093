package com.oplus.oss.enginecore.searchengine.explainvalue;

/**
 * extra info which is filed in results
 */
public final class ExplainValueConstant {
    /**
     * Private and empty so no instance is ever made; every member is a static constant.
     */
    private ExplainValueConstant() {
        //default implementation ignored
    }

    /**
     * common: document score
     */
    public static final String COMMON_DOCUMENT_SCORE = "documentScore";
    /**
     * common: document ttl
     */
    public static final String COMMON_DOCUMENT_TTL_MILLIS = "documentTtlMillis";
    /**
     * common: document creation timestamp
     */
    public static final String COMMON_CREATION_TIMESTAMP_MILLIS = "creationTimestampMillis";
    /**
     * common: document create time
     */
    public static final String COMMON_CREATE_TIME = "createTime";
    /**
     * common: document update time
     */
    public static final String COMMON_UPDATE_TIME = "updateTime";

    /**
     * common: id
     */
    public static final String COMMON_ID = "id";
    /**
     * common: source
     */
    public static final String COMMON_SOURCE = "source";

    /**
     * common: extends field
     */
    public static final String EXTENDS = "extends";

    /**
     * These four common keys follow the documented ones above; retentionPolicy is a different
     * string from BRIEF_FIELD_RETENTION_POLICY, whose value is briefRetentionPolicy, so the two
     * never collide.
     */
    public static final String COMMON_RETENTION_POLICY = "retentionPolicy";
    public static final String COMMON_NAMESPACE = "namespace";
    public static final String COMMON_SCHEMA_TYPE = "schemaType";
    public static final String DATATYPE = "dataType";


    // brief: common
    public static final String BRIEF_FIELD_RETENTION_POLICY = "briefRetentionPolicy";
    // brief: calendar
    public static final String BRIEF_FIELD_CALENDAR_START_TIME = "briefTime";
    /**
     * Calendar brief status goes under briefStatus; the calendar start time above uses briefTime,
     * which the file brief reuses below.
     */
    public static final String BRIEF_FIELD_CALENDER = "briefStatus";
    // brief: note
    public static final String BRIEF_FIELD_NOTE_LAST_MODIFY_TIME = "update_time";
    /**
     * Note brief keys use snake_case values; update_time above is the same string as
     * RESOURCE_NOTE_FIELD_TIME and RESOURCE_TODO_FIELD_UPDATE_TIME, so all three name one key.
     */
    public static final String BRIEF_FIELD_NOTE_RECYCLE_TIME = "recycle_time";
    public static final String BRIEF_FIELD_NOTE_ENCRYPTED = "encrypted";
    // brief: file
    public static final String BRIEF_FIELD_FILE_LAST_MODIFY_TIME = "briefTime";
    /**
     * The file modify time above reuses briefTime, the calendar start time value, so a brief
     * holding both keeps only one; briefType appears only here.
     */
    public static final String BRIEF_FIELD_FILE_TYPE = "briefType";
    // brief: aimemory
    public static final String BRIEF_FIELD_AIMEMORY_CREATE_TIME = "createdTime";

    // richmedia
    public static final String RESOURCE_AIMEM_FIELD_MEMORY_TYPE = "memoryType";
    /**
     * createdTime equals BRIEF_FIELD_AIMEMORY_CREATE_TIME above; from here the memory resource
     * keys use camelCase values, except screenshot and deeplink, which are all lower case.
     */
    public static final String RESOURCE_AIMEM_FIELD_CREATED_TIME = "createdTime";
    public static final String RESOURCE_AIMEM_FIELD_RECYCLE_TIME = "recycleTime";
    public static final String RESOURCE_AIMEM_FIELD_TITLE_SUMMARY = "titleSummary";
    /**
     * title is shared with RESOURCE_FILE_STORE_FIELD_TITLE, RESOURCE_GALLERY_FIELD_TITLE and
     * RESOURCE_NOTE_FIELD_TITLE, while summary and the combined titleSummary are separate keys.
     */
    public static final String RESOURCE_AIMEM_FIELD_TITLE = "title";
    public static final String RESOURCE_AIMEM_FIELD_SUMMARY = "summary";
	public static final String RESOURCE_AIMEM_FIELD_KEYWORDS = "keywords";
    public static final String RESOURCE_AIMEM_FIELD_DATA_TEXT = "dataText";
    public static final String RESOURCE_AIMEM_FIELD_APP_NAME = "appName";
    public static final String RESOURCE_AIMEM_FIELD_MEMORY_ID = "memoryId";
    public static final String RESOURCE_AIMEM_SCREEN_SHOT = "screenshot";
    /**
     * updateTime is the same value as COMMON_UPDATE_TIME.
     */
    public static final String RESOURCE_AIMEM_FIELD_UPDATE_TIME = "updateTime";


    // notes
    public static final String RESOURCE_AIMEM_FIELD_NOTES = "notes";
    // aimemory recognize
    public static final String RESOURCE_AIMEM_FIELD_SCHEDULES_CONTENTS = "schedulesContents";
    public static final String RESOURCE_AIMEM_FIELD_ENTITIES_CONTENTS = "entitiesContents";

    // aimemory attachments
    public static final String RESOURCE_AIMEM_FIELD_ATTACHMENTS_TEXTS = "attachmentsTexts";
    public static final String RESOURCE_AIMEM_FIELD_ATTACHMENTS_PATHS = "attachmentsPaths";
    // label
    public static final String RESOURCE_AIMEM_FIELD_LABELS = "labels";
    public static final String RESOURCE_AIMEM_FIELD_DEEP_LINK = "deeplink";
    public static final String RESOURCE_AIMEM_VECTOR_MULTILINGUAL = "vectorMultilingual";

    public static final String RESOURCE_AIMEM_FIELD_EXTRA_DATA = "extraData";
    public static final String RESOURCE_AIMEM_FIELD_SUB_SCENE_DATA = "subSceneData";


    // file
    public static final String RESOURCE_FILE_FIELD_TITLE = "searchName";
    /**
     * The file URI constant's value is the bare id, the same string as COMMON_ID and
     * RESOURCE_CALENDAR_ID, while the file title uses searchName and the file store title uses
     * plain title.
     */
    public static final String RESOURCE_FILE_FIELD_URI = "id";
    /**
     * absolutePath is also the value of RESOURCE_GALLERY_FIELD_PATH.
     */
    public static final String RESOURCE_FILE_ABSOLUTE_PATH = "absolutePath";
    // file: file store
    public static final String RESOURCE_FILE_STORE_FIELD_TITLE = "title";

    // calendar
    public static final String RESOURCE_CALENDAR_TODO_ID = "_id";
    public static final String RESOURCE_CALENDAR_TODO_START_TIME = "start_time";
    public static final String RESOURCE_CALENDAR_ID = "id";
    /**
     * The name, description, type and location keys carry a _search suffix; name and description
     * also have an _INDEX constant holding the bare value, and that bare name equals
     * RESOURCE_THIRD_APP_NAME.
     */
    public static final String RESOURCE_CALENDAR_FIELD_NAME = "name_search";
    public static final String RESOURCE_CALENDAR_FIELD_NAME_INDEX = "name";
    public static final String RESOURCE_CALENDAR_FIELD_DESC = "description_search";
    public static final String RESOURCE_CALENDAR_FIELD_DESC_INDEX = "description";
    public static final String RESOURCE_CALENDAR_FIELD_TYPE = "type_search";
    public static final String RESOURCE_CALENDAR_START_TIME = "startTime";
    public static final String RESOURCE_CALENDAR_END_TIME = "endTime";
    public static final String RESOURCE_CALENDAR_ALL_DAY = "allDay";
    public static final String RESOURCE_CALENDAR_ALL_DAY_INDEX = "allDayIndex";
    public static final String RESOURCE_CALENDAR_FIELD_LOCATION = "location_search";

    // gallery
    public static final String RESOURCE_GALLERY_FIELD_URI = "uri";
    public static final String RESOURCE_GALLERY_FIELD_PATH = "absolutePath";
    public static final String RESOURCE_GALLERY_FIELD_TYPE = "type";
    public static final String RESOURCE_GALLERY_FIELD_MODIFIED_TIME = "date_modified";
    public static final String RESOURCE_GALLERY_FIELD_CAPTION = "caption_content0";
    public static final String RESOURCE_GALLERY_FIELD_BUCKET_OCR = "ocr";
    /**
     * Of the BUCKET constants only bucket_name carries that prefix in its value; the others map to
     * ocr, date and tags, and date_modified above is yet another key.
     */
    public static final String RESOURCE_GALLERY_FIELD_BUCKET_NAME = "bucket_name";
    public static final String RESOURCE_GALLERY_FIELD_BUCKET_DATE = "date";
    public static final String RESOURCE_GALLERY_FIELD_BUCKET_TAG = "tags";
    public static final String RESOURCE_GALLERY_FIELD_MEDIA_ID = "media_id";
    public static final String RESOURCE_GALLERY_FIELD_LOCATION = "location";
    public static final String RESOURCE_GALLERY_FIELD_TITLE = "title";
    public static final String RESOURCE_GALLERY_FIELD_TOPIC_NAME = "topic_name";
    public static final String RESOURCE_GALLERY_FIELD_SIMILAR_GROUP_ID = "similar_group_id";
    public static final String RESOURCE_GALLERY_FIELD_SIZE = "size";

    // note
    public static final String RESOURCE_NOTE_FIELD_TEXT = "text";
    public static final String RESOURCE_NOTE_FIELD_ID = "local_id";
    public static final String RESOURCE_NOTE_FIELD_TIME = "update_time";
    public static final String RESOURCE_NOTE_FIELD_TITLE = "title";
    public static final String RESOURCE_NOTE_FIELD_FOLDER_NAME = "folder_name";
    public static final String RESOURCE_NOTE_FIELD_RECORD_ID = "recordId";


    /**
     * Settings keys come in pairs of a search-suffixed and a plain value, for example
     * data_title_normalized_search against data_title and breadCrumbs_search against breadCrumbs;
     * keywords only have the search form.
     */
    public static final String RESOURCE_SETTINGS_FIELD_TITLE =
            "data_title_normalized_search";
    public static final String RESOURCE_SETTINGS_FIELD_DATA_TITLE = "data_title";
    public static final String RESOURCE_SETTINGS_FIELD_DATA_PATH = "breadCrumbs";
    public static final String RESOURCE_SETTINGS_FIELD_PATH =
            "breadCrumbs_search";
    public static final String RESOURCE_SETTINGS_FIELD_DATA_KEYWORDS = "data_keywords_search";
    public static final String RESOURCE_SETTINGS_FIELD_DESC = "desc";

    // todo
    public static final String RESOURCE_TODO_FIELD_ID = "local_id";
    /**
     * content is the same value as CONTENT_FIELD further down.
     */
    public static final String RESOURCE_TODO_FIELD_CONTENT = "content";
    public static final String RESOURCE_TODO_FIELD_UPDATE_TIME = "update_time";
    public static final String RESOURCE_TODO_FIELD_ALARM_TIME = "alarm_time";
    public static final String RESOURCE_TODO_FIELD_FINISH_TIME = "finish_time";
    public static final String RESOURCE_TODO_FIELD_FINISH_STATUS_ZH_CN = "finish_status_zh_cn";
    public static final String RESOURCE_TODO_FIELD_REPEAT_RULE = "repeat_rule";

    // 第三方 app 检索结果
    public static final String RESOURCE_THIRD_APP_SOURCE_NAME = "source_name";
    /**
     * package, name and detect_time go with source_name above; name is the same value as
     * RESOURCE_CALENDAR_FIELD_NAME_INDEX.
     */
    public static final String RESOURCE_THIRD_APP_PACKAGE = "package";
    public static final String RESOURCE_THIRD_APP_NAME = "name";
    public static final String RESOURCE_THIRD_APP_DETECT_TIME = "detect_time";
    // ptn
    public static final String RESOURCE_COLLECTION_NAME = "collectionName";

    // galleryMedia group
    public static final String RESOURCE_MEMORY_IDS = "memoryIds";

    // bill
    public static final String RESOURCE_BILL_FIELD_MERCHANT_NAME = "merchantName";
    public static final String RESOURCE_BILL_FIELD_PURPOSE_INFO = "purposeInfo";
    public static final String RESOURCE_BILL_FIELD_PAYMENT_SOURCE = "paymentSource";
    public static final String RESOURCE_BILL_FILED_TRANSACTION_TIME = "transactionTime";
    public static final String RESOURCE_BILL_FIELD_PRODUCT_NAME = "productName";
    public static final String RESOURCE_BILL_FIELD_ASSOCIATE_MEMORY_SUMMARY = "associateMemorySummary";
    public static final String RESOURCE_BILL_FIELD_ASSOCIATE_MEMORY_ID = "associateMemoryId";
    public static final String RESOURCE_BILL_FIELD_DETAIL = "detail";
    public static final String RESOURCE_BILL_FIELD_TRANSACTION_TYPE_TEXT = "transactionTypeText";
    public static final String RESOURCE_BILL_FIELD_TRANSACTION_TYPE = "transactionType";
    public static final String RESOURCE_BILL_FIELD_AMOUNT = "amount";
    public static final String RESOURCE_BILL_FIELD_REMARKS = "remarks";
    public static final String RESOURCE_BILL_FIELD_CATEGORY = "category";
    public static final String RESOURCE_BILL_FIELD_TRANSACTION_STATUS = "transactionStatus";
    public static final String RESOURCE_BILL_FIELD_EXTRA = "extra";
    public static final String RESOURCE_BILL_FIELD_STATUS = "status";
    public static final String RESOURCE_BILL_FIELD_BILL_ID = "billId";
    /**
     * From here the keys are not tied to one source; content equals RESOURCE_TODO_FIELD_CONTENT,
     * and hitTerms, hitTerms2 and hitRate are three distinct keys.
     */
    public static final String CONTENT_FIELD = "content";
    public static final String HIT_TERMS_FIELD = "hitTerms";
    public static final String HIT_TERMS_FIELD_2 = "hitTerms2";
    public static final String HIT_TERMS_RATE = "hitRate";
    /**
     * recallType differs from RECALL_TYPE_STR, whose value is recallTypeStr.
     */
    public static final String RECALL_TYPE = "recallType";
    public static final String RESULT_NUM = "resultNum";

    public static final String TOTAL_NUM = "totalNum";
    /**
     * highlight is also the value FileAsyncAdaptedOworkCursor holds as ORIGIN_CONTENT_KEY.
     */
    public static final String HIGHLIGHT_FIELD = "highlight";
    /**
     * score, documentScore (COMMON_DOCUMENT_SCORE) and vectorScore (VECTOR_SCORE_FIELD) are three
     * distinct keys, so all three can sit in one result.
     */
    public static final String SCORE_FIELD = "score";
    public static final String DOC_ID_FIELD = "docID";
    public static final String GROUP_FIELD = "group";
    //基础索引类型
    public static final String INDEX_TYPE_TYPE = "indexType";

    /**
     * The chunk key values spell ID in upper case, as docID does, so lookups by a hand-written
     * string must match that case.
     */
    public static final String CHUNK_ASSET_ID_FIELD = "assetID";

    public static final String CHUNK_CONTENT_FIELD = "chunkContent";

    public static final String CHUNK_ID_FIELD = "chunkID";


    public static final String IDENTIFICATION_FIELD = "identification";

    public static final String PAYLOAD_FIELD_NAME = "payloadSettings";
    /**
     * DefaultExtrasInfo puts its statistic string here: the result list extras as a JSON array
     * string, or an empty string when the list is null or its extras flag is not set.
     */
    public static final String STATISTIC_FIELD = "statistic";

    public static final String SOURCE_TYPE_FIELD = "sourceType";


    public static final String TEXT_REVIEW_RESULT_FIELD = "textReviewResult";

    //向量根据doc召回时的得分
    public static final String VECTOR_SCORE_FIELD = "vectorScore";


    public static final String RECALL_TYPE_STR = "recallTypeStr";

    /**
     * resource is a different key from COMMON_SOURCE, whose value is source.
     */
    public static final String RESOURCE = "resource";
    public static final String THUMBNAIL_URI = "thumbnailUri";

}
