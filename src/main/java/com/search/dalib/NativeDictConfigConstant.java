/*
 * Shared string values for the dictionary-type and element-type fields of a dictionary config.
 */
package com.search.dalib;

public class NativeDictConfigConstant {
    public static String ELEM_TYPE_STRING = "string";
    public static String DICT_TYPE_PLAINTEXT_KV = "PlaintextKv";
    public static String DICT_TYPE_PLAINTEXT_HASHSET = "PlaintextHashSet";

}
