/*
 * Defines string constants used as type labels for file and media kinds, term kinds, money tags
 * and date kinds, with no behavior of its own. The values mix upper case ("PPT", "LATEST") and
 * lower case ("ori", "others"), so any comparison against them must match the exact spelling.
 */
package com.search.queryparser.textparser;

public class QueryDataType {
    public static final String PPT_TEXT_TYPE = "PPT";
    public static final String XLS_TEXT_TYPE = "XLS";
    public static final String DOCUMENT_TEXT_TYPE = "DOCUMENT";
    public static final String PHOTO_TEXT_TYPE = "PHOTO";
    public static final String AUDIO_TEXT_TYPE = "AUDIO";
    public static final String VIDEO_TEXT_TYPE = "VIDEO";
    public static final String OTHERS_WORDS_TEXT_TYPE = "others";
    public static final String DOWNLOAD_TEXT_TYPE = "DOWNLOAD";
    public static final String RECENT_TIME_TEXT_TYPE = "LATEST";

    public static final String ORIG_TEXT_TYPE = "ori";
    public static final String SYNC_TEXT_TYPE = "sync";
    public static final String STOP_WORD_TEXT_TYPE = "stopword";
    public static final String KEY_WORD_TEXT_TYPE = "key";
    public static final String DATE_WORD_TEXT_TYPE = "date";
    public static final String LOCATION_TEXT_TYPE = "location";
    public static final String HOLIDAY_TEXT_TYPE = "holiday";

    public static final String OCR_MONEY_ORI_TEXT_TYPE = "OCR_MONEY";
    public static final String OCR_MONEY_SYNC_TEXT_TYPE = "OCR_MONEY_SYNC";

    /**
     * The date kinds form a group of their own, separate from the term kind "date" above; the two
     * are different strings and are not interchangeable.
     */
    public static final String ABSOLUTE_DATE_TYPE = "ABSOLUTEDATE";
    public static final String RELATIVE_DATE_TYPE = "RELATIVEDATE";
    public static final String HOLIDAY_DATE_TYPE = "PUBLICHOLIDAY";
    public static final String MERGE_DATE_TYPE = "MERGEDATE";

    public static final String MODIFIED_MERGE_DATE_TYPE = "MODIFIED_MERGEDATE";
    public static final String WRONG_MERGE_DATE_TYPE = "WRONG_MERGEDATE";
}
