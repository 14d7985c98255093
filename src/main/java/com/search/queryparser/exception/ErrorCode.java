/*
 * Holds the integer codes carried by the exception classes, grouped by comments into request
 * input, dictionary parsing, fatal and dictionary update failures. Every constant has a distinct
 * value, but values are not declared in numeric order, so check the whole list before adding a
 * code.
 */
package com.search.queryparser.exception;

public class ErrorCode {
    /**
     * Zero marks success, so no failure code may reuse it.
     */
    public static final int PROCESS_OK = 0;
    // request input exception
    public static final int REQUEST_INPUT_KEYWORD_ILLEGAL = 1;
    public static final int REQUEST_INPUT_SEARCH_STRATEGY_ILLEGAL = 2;
    public static final int REQUEST_INPUT_TEXT_PARSER_ILLEGAL = 3;
    public static final int REQUEST_INPUT_CONTEXT_ILLEGAL = 4;
    public static final int REQUEST_INPUT_KEYWORD_EMPTY = 11;
    // dict parser exception
    public static final int CREATE_ABSTRACT_DICT_FILE_READER_DATA_IS_EMPTY = 32;
    public static final int CREATE_ABSTRACT_DICT_FILE_READER_FILE_PATH_IS_EMPTY = 33;
    public static final int INIT_SETTINGS_BLACK_LIST_DICT_FAILURE = 34;
    public static final int READ_PATTERN_FILE_FAILURE = 35;
    // fatal exception, system cannot work well in this status
    public static final int INTERNAL_INIT_FAIL = 21;
    public static final int SEGMENT_RESULT_EMPTY = 31;
    // update dict exception
    public static final int INIT_HAD_BEEN_FAILED = 70;
    public static final int DEST_DIR_CREATE_FAILED = 63;
    public static final int DEST_DIR_IS_NOT_DIR = 62;
    public static final int SOURCE_DICT_NOT_EXIST = 61;
    public static final int UPDATE_DICT_ERROR = 60;
    public static final int RENAME_DICT_FAILED = 66;
    public static final int TEMP_DICT_MD5_NOT_EQUAL = 65;
    public static final int MOVE_DICT_FILE_FAILED = 64;
    public static final int GET_DEFAULT_DICT_CONFIG_MAP_FAILED = 69;
    public static final int UNZIP_DICT_FAILED = 68;
    public static final int DICT_FD_INVALID = 67;
    public static final int COPY_DICT_FILES_FAIL = 72;
    public static final int DA_UTIL_IS_NULL = 71;
    public static final int INIT_DA_LIB_FAIL = 73;
    public static final int LOAD_LIBRARY_FAIL = 74;
    /**
     * UNZIP_DICT_FAIL (75) and UNZIP_DICT_FAILED (68) are separate codes, so a caller matching one
     * will not match the other.
     */
    public static final int UNZIP_DICT_FAIL = 75;
}
