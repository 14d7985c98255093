/*
 * Holds the reserved document field names and maps numeric indexing error codes to fixed English
 * messages.
 */
package com.oplus.oss.server.index;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 用于记录索引结构过程中可能出现的错误信息的码值
 *
 */
public class IndexMessages {

    /**
     * 文档包含的字段名保留字段，包含{@code [docID, valid, highlihtType, highlight]}
     */
    public static final List<String> RESERVED_FIELD_NAMES = Collections.unmodifiableList(Arrays
            .asList("docID", "valid", "highlihtType",
                    "highlight"));

    /**
     * 获取Oss索引结构过程中可能出现错误的错误码{@code errorCode}对应的错误信息
     *
     * @param errorCode 错误码
     * @return 错误信息
     */
    public static String getErrorMessage(int errorCode) {
        // Codes fall into three groups: 0–1 for general results, 1001–1003 for configuration and
        // 3000–3002 for indexing. Any other value, negative ones included, yields "Unknown error".
        switch (errorCode) {
            case 0:
                return "Success";
            case 1:
                return "Unsupported request";

            case 1001:
                return "Config parse failed";
            case 1002:
                return "Config apply failed";
            case 1003:
                return "Config save failed";

            case 3000:
                return "Indexing failed, data is wrong or empty";
            case 3001:
                return "Indexing failed, database operation error";
            case 3002:
                return "Indexing failed, the number of documents exceeds the maximum limit";

            default:
                return "Unknown error";
        }
    }

}
