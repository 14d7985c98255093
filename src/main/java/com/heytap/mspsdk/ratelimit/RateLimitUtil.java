package com.heytap.mspsdk.ratelimit;

import android.app.Application;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Msp 通道进程 限流管理类及数据保存辅助类
 */
public class RateLimitUtil {

    private static final String TAG = "RateLimitUtil";

    /**
     * 允许调用相应接口的 code
     */
    public static final int ALLOW_INVOKE_CODE_NORMAL = 0;

    /**
     * 跳过调用相应接口的 code——调用间隔时间太短
     */
    public static final int NOT_ALLOW_INVOKE_CODE_LESS_THAN_INTERVAL = -1;

    /**
     * 跳过调用相应接口的 code——一定时间内调用次数超出设置的最大次数
     */
    public static final int NOT_ALLOW_INVOKE_CODE_TIME_WINDOW_NOT_ALLOWED = -2;

    /**
     * 跳过调用相应接口的 code——限制策略设定的某些数值发生异常
     */
    public static final int NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT = -3;

    /**
     * linkedHashMap 最大容量是 2000
     */
    public static final int LRU_LINKED_HASH_MAP_MAX_CAPACITY = 2000;

    /**
     * SP 文件的 fileName
     */
    public static final String MSP_SP_FILE_RATE_LIMIT_STRATEGY = "msp_ipc_rate_limit_strategy";

    /**
     * SP 保存最后一次清空远程调用数据的时间
     */
    public static final String MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME = "msp_ipc_rate_limit_clear_up_time";

    /**
     * 分割 Key
     */
    public static final String KEY_SEPARATOR = "?@?";

    /**
     * 分割 SP value 中多个数据使用的分隔符
     */
    public static final String SEPARATOR_COMMA = ",";

    /**
     * 参数无效时使用的默认 key
     */
    public static final String KEY_DEFAULT = "default";

    /**
     * 保存调用记录到 SP 的最小时间间隔
     */
    public static final long SAVE_TO_SP_MIN_INTERVAL = 30 * 1000L;

    /**
     * 清理 SP 中过期调用记录的时间间隔
     */
    public static final long DELETE_INTERVAL = 2 * 24 * 60 * 60 * 1000L;


    /**
     * 生成 限流策略的控制 map 中使用的 key
     */
    public static String getKey(Class<?> clazz, String tag) {
        // Every call with a null class or tag maps to KEY_DEFAULT, so all such calls share one
        // strategy.
        if (clazz == null || tag == null) {
            return KEY_DEFAULT;
        }
        // The process name is part of every key, so each process keeps its own strategies and
        // counters.
        return clazz.getName() + KEY_SEPARATOR + tag + KEY_SEPARATOR + getProcessName();
    }

    /**
     * 生成 记录调用信息的 map 中使用的 key
     */
    public static String getKey(Class<?> clazz, String tag, int methodId) {
        // A negative methodId also falls back to KEY_DEFAULT, so every such method shares one
        // timestamp queue.
        if (clazz == null || tag == null || methodId < 0) {
            return KEY_DEFAULT;
        }
        return clazz.getName() + KEY_SEPARATOR + tag + KEY_SEPARATOR + methodId + KEY_SEPARATOR + getProcessName();
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Any failure, including a null string, yields 0.
     */
    public static int parseInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String val) {
        try {
            return Long.parseLong(val);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 清除 List 中的 null 指针
     */
    public static <T> void removeEmptyItem(LinkedList<T> list) {
        if (isEmpty(list)) {
            return;
        }
        int size = list.size();
        // The loop runs backwards so that removing index i does not shift entries still to be
        // visited.
        for (int i = size - 1; i >= 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }

    public static String spliceProcessNameToStr(String prefix) {
        if (prefix == null) {
            return "";
        }
        return prefix + KEY_SEPARATOR + getProcessName();
    }

    public static <T> String queueToString(Queue<T> queue, String separator) {
        if ((queue == null) || (TextUtils.isEmpty(separator))) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (T t : queue) {
            // A null element becomes an empty field, which stringToQueue skips. For example,
            // [1000, 2000] gives "1000,2000".
            result.append((t == null) ? "" : t.toString()).append(separator);
        }
        // 去掉末尾多余的分隔符，空队列时没有分隔符可去
        if (result.length() > 0) {
            // Only one character is deleted, which matches the single-character SEPARATOR_COMMA.
            result.deleteCharAt(result.lastIndexOf(separator));
        }
        return result.toString();
    }

    public static LinkedList<Long> stringToQueue(String sequence, String separator) {
        // An empty input returns null, not an empty list.
        if ((TextUtils.isEmpty(sequence)) || (TextUtils.isEmpty(separator))) {
            return null;
        }
        // String.split takes a regular expression. The comma has no special meaning there.
        String[] resultArray = sequence.split(separator);
        LinkedList<Long> result = new LinkedList<>();
        for (String element : resultArray) {
            if (!TextUtils.isEmpty(element)) {
                // An unparsable element becomes 0. The window check later treats it as expired.
                result.add(parseLong(element));
            }
        }
        return result;
    }
}
