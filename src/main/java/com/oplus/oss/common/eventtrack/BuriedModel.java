/*
 * Describes one tracking event and converts it into the string map and event id that BuriedManager
 * uploads. Static factory methods fix the log tag, category, event id and level for each kind of
 * event, often packing details into a JSON message. All of them go through buildEvent and
 * BuriedModelBuilder. At upload time, toLogMap merges the model's own fields with the thread's
 * BuriedContext. resolveEventId picks the upload event id from the event id, log tag and category,
 * and getErrorCode and getLevel feed the rate limiter. Factories that build JSON return null if
 * building fails.
 */
package com.oplus.oss.common.eventtrack;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.enginecore.exception.AbstractException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuriedModel {
    public String logTag;
    /**
     * Holds the code passed to buildEvent. It doubles as the error code when there is no
     * exception, and it selects event id "100" when it equals 400000.
     */
    public int eventId;
    public String message;
    public AbstractException exception;
    public String resourceName;
    /**
     * When null or empty, toLogMap uses the context's category and resolveEventId uses the
     * caller's category.
     */
    public String category;

    public String taskType;
    /**
     * 自定义错误等级，仅在没有AbstractException时使用
     */
    public int level;

    /**
     * Computed once, on the first construction, from the APK version with a "-release" suffix, and
     * shared by all instances.
     */
    public static String buildType="";

    /**
     * Private, so instances come only from BuriedModelBuilder.build.
     */
    private BuriedModel() {

        if (buildType.isEmpty()) {
            buildType = ContextUtils.getApkVersion()+"-release";
        }
    }

    /**
     * Mutable builder: every with-method overwrites one field and returns the builder for
     * chaining; unset fields stay null or 0.
     */
    public static class BuriedModelBuilder {
        public String resourceName;
        public String category;
        public String logTag;
        public int eventId;
        public String message;
        public AbstractException exception;
        public int level;

        public String taskType;
        public BuriedModelBuilder withResourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }

        public BuriedModelBuilder withCategory(String category) {
            this.category = category;
            return this;
        }

        public BuriedModelBuilder withTaskType(String taskType) {
            this.taskType = taskType;
            return this;
        }

        public BuriedModelBuilder withLogTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public BuriedModelBuilder withEventId(int eventId) {
            this.eventId = eventId;
            return this;
        }

        public BuriedModelBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public BuriedModelBuilder withLevel(int level) {
            this.level = level;
            return this;
        }

        public BuriedModelBuilder withException(AbstractException exception) {
            this.exception = exception;
            return this;
        }

        public BuriedModel build() {
            BuriedModel model = new BuriedModel();
            model.logTag = logTag;
            model.eventId = eventId;
            model.exception = exception;
            model.message = message;
            model.resourceName = resourceName;
            model.category = category;
            model.taskType = taskType;
            model.level = level;
            return model;
        }
    }

    /**
     * Sets only resource name, category and task type; buildEvent fills in the rest.
     */
    public static BuriedModelBuilder newBuilder(String resourceName, String category,
                                                String taskType) {
        BuriedModelBuilder builder = new BuriedModelBuilder();
        builder.withResourceName(resourceName);
        builder.withCategory(category);
        builder.withTaskType(taskType);
        return builder;
    }

    /**
     * True only when the resolved id is "1004", which comes from category "4" unless event id
     * 400000 or log tag "100" takes precedence. BuriedManager lets such events skip the limiter.
     */
    public boolean isTaskEvent(String category) {
        return "1004".equals(resolveEventId(category));
    }

    /**
     * Builds the upload map: fixed version and build fields, the current thread id (the executor
     * thread when called from BuriedManager) and the event time. Resource name, category and task
     * type each come from the model if non-empty, else from the context's defaulting getter, else
     * from a fixed default when the context is null.
     */
    public Map <String, String> toLogMap(BuriedContext bsContext, String extraInfo) {
        Map <String, String> map = new HashMap <>();
        map.put("version", "0.0.1");
        map.put("buildTime", "2026-03-12 14:19:58");
        map.put("buildType", buildType);
        map.put("thread", String.valueOf(Process.myTid()));
        map.put("eventTime", TimeUtils.formatNowWithMillis());
        if (TextUtils.isEmpty(resourceName)) {
            map.put("resourceName", bsContext == null ? "Unknown" : bsContext.getResourceName());
        } else {
            map.put("resourceName", resourceName);
        }

        if (TextUtils.isEmpty(category)) {
            map.put("category", bsContext == null ? "0" : bsContext.getCategory());
        } else {
            map.put("category", category);
        }

        if (TextUtils.isEmpty(taskType)) {
            map.put("taskType", bsContext == null ? "Unknown" : bsContext.getTaskType());
        } else {
            map.put("taskType", taskType);
        }
        // With no text and an exception, the message is the formatted exception. With text and an
        // exception, it is the text, ":" and the formatted exception. Otherwise it is the text or
        // an empty string. Example: "init" with an exception gives "init:" followed by the
        // formatted exception.
        String msg = message;
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        if (TextUtils.isEmpty(msg)) {
            map.put("message", exception != null ? DmpLog.formatThrowable(exception) : msg);
        } else {
            map.put("message", exception != null ? (msg + ":" + DmpLog.formatThrowable(exception)) : msg);
        }
        map.put("extra", extraInfo);
        map.put("errorCode", String.valueOf(getErrorCode()));

        // The calling package and its version are added only when the context has a non-empty
        // package. If the package is not installed, the version entries are omitted and the map is
        // still returned.
        if (bsContext != null){
            String packageName = bsContext.getCallingPackage();
            if (!TextUtils.isEmpty(packageName)){
                map.put("callingPackage", packageName);
                PackageManager pm = ContextUtils.getContext().getPackageManager();
                if (pm != null) {
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                        if (packageInfo != null) {
                            map.put("callingVersionCode", String.valueOf(packageInfo.versionCode));
                            map.put("callingVersionName", packageInfo.versionName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        DmpLog.error("BuriedModel", "toLogMap failed, NameNotFoundException for package: " + packageName);
                    }
                }
            }
        }
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());

        sb.append("=[");
        sb.append("LogTag=");
        sb.append(logTag);
        sb.append(", EventId=");
        sb.append(eventId);
        sb.append(", version=");
        sb.append("0.0.1");
        sb.append(", buildTime=");
        sb.append("2026-03-12 14:19:58");
        sb.append(", buildType=");
        sb.append(buildType);
        sb.append(", message=");
        sb.append(message);
        sb.append("]");
        return sb.toString();
    }

    /**
     * The exception's code wins; otherwise the event id, with 0 reported as -1. Example:
     * createExceptionEvent with a null exception passes -1 and reports -1.
     */
    public int getErrorCode() {
        if (exception != null) {
            return exception.getErrorCode();
        }
        return eventId == 0 ? -1 : eventId;
    }

    /**
     * Checks in priority order: event id 400000, then log tag "100", then category. Example:
     * createDailyTaskEvent has both 400000 and tag "100" and resolves to "100";
     * createInfoStatisticsEvent resolves to "1000".
     */
    public String resolveEventId(String category) {
       if(eventId == 400000) {
           return "100";
       }
        if (Objects.equals(logTag, "100")) {
            return "1000";
        }
        // The model's own category overrides the argument; categories without a branch, such as
        // "0" or "3", fall to "1006".
        String catStr = category;
        if (!TextUtils.isEmpty(this.category)) {
            catStr = this.category;
        }
        if (TextUtils.equals(catStr, "1")) {
            return "1002";
        } else if (TextUtils.equals(catStr, "2")) {
            return "1003";
        } else if (TextUtils.equals(catStr, "4")) {
            return "1004";
        } else if (TextUtils.equals(catStr, "4")) {
            return "1004";
        } else if (TextUtils.equals(catStr, "5")) {
            return "1005";
        } else {
            return "1006";
        }
    }

    /**
     * The exception's level wins; otherwise the level, with 0 reported as 1. Factories that pass
     * -1 report -1, which ErrorCodeBuriedLimit treats as a zero-second period.
     */
    public int getLevel() {
        if (exception != null) {
            return exception.getLevel();
        }
        return level == 0 ? 1 : level;
    }

    public String getLogTag() {
        return logTag;
    }


    /**
     * Builds a JSON summary of work creation and only writes it to the debug log. It returns no
     * model, and a JSON failure silently skips logging.
     */
    public static void createWorkStateLog(String params, String method, JSONArray workMessage, JSONArray createCode, JSONArray createMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("resourceName", params);
            json.put("method", method);
            json.put("workNames", workMessage);
            json.put("createCode", createCode);
            json.put("createMSg", createMsg);
        } catch (JSONException e) {
            return;
        }
        String message = json.toString();
        DmpLog.debug("BuriedModel", "createWorkState: " + message);
    }

    /**
     * noModel true reports "modelUpdate" and false reports "noIndex"; the event uses code 900000,
     * category "1" and tag "101".
     */
    public static BuriedModel createIndexDialogEvent(boolean noModel) {
        JSONObject json = new JSONObject();
        try {
            json.put("showCreateIndexDialogType", noModel ? "modelUpdate" : "noIndex");
        } catch (JSONException e) {
            return null;
        }
        String message = json.toString();
        return BuriedModel.buildEvent(BuriedModel.newBuilder("", "1", null),
                null, message, 900000, "101", -1);
    }

    /**
     * Category "5" with tag "101", so the event id resolves to "1005" unless the code is 400000.
     */
    public static BuriedModel createSimpleEvent(int code, String message) {
        return createCodedEvent(code, -1, message, null, "5", null);
    }

    /**
     * A null reason leaves the message empty; otherwise the reason is wrapped in JSON.
     */
    public static BuriedModel createIndexFailEvent(int code, String reason) {
        String reasonInfo = "";
        if (reason != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("createIndexFailReason", reason);
            } catch (JSONException e) {
                return null;
            }
            reasonInfo = json.toString();
        }
        return BuriedModel.buildEvent(BuriedModel.newBuilder("", "1", null),
                null, reasonInfo, code, "101", -1);
    }

    /**
     * Tag "100", so resolveEventId returns "1000" for any code except 400000.
     */
    public static BuriedModel createInfoEvent(int code, String message, String resourceName, int level,
                                              String category, String taskType) {
        return buildEvent(newBuilder(resourceName, category, taskType), null, message,
                code, "100", level);
    }

    public static BuriedModel createInfoStatisticsEvent(String message) {
        return createInfoEvent(100000, message, null, -1, "1",
                "infoStatistics");
    }

    public static BuriedModel createCodedEvent(int code, int level, String message,
                                               String resourceName, String category,
                                               String taskType) {
        return buildEvent(newBuilder(resourceName, category, taskType), null, message,
                code, "101", level);
    }

    /**
     * Category "4" with tag "101" resolves to "1004", so these events bypass the limiter in
     * BuriedManager.
     */
    public static BuriedModel createTaskEvent(String message) {
        return buildEvent(newBuilder(null, "4", null), null, message,
                1000000, "101", -1);
    }

    public static BuriedModel createDailyTaskEvent(String message) {
        return createInfoEvent(400000, message, null, -1, "1",
                "dailyTask");
    }

    public static BuriedModel createLevelEvent(int level, int code, String message) {
        return createTypedEvent(level, code, message, null);
    }

    public static BuriedModel createTypedEvent(int level, int code, String message,
                                               String taskType) {
        return buildEvent(newBuilder(null, "1", taskType), null, message,
                code, "101", level);
    }

    /**
     * With a null exception, the error code falls back to -1 and the level to 1, a one-day period.
     */
    public static BuriedModel createServiceExceptionEvent(String resourceName,
                                                          AbstractException exception, String message) {
        return buildEvent(newBuilder(resourceName, "2", null), exception, message,
                exception != null ? exception.getErrorCode() : -1, "101",
                exception != null ? exception.getLevel() : 1);
    }

    /**
     * Resource name is "Unknown"; the null category and task type fall back to the thread context
     * when logged.
     */
    public static BuriedModel createUnknownExceptionEvent(AbstractException exception, String message) {
        return createExceptionEvent(exception, message, "Unknown", null, null);
    }

    public static BuriedModel createExceptionEvent(AbstractException exception, String message, String resourceName,
                                                   String category, String taskType) {
        return buildEvent(newBuilder(resourceName, category, taskType), exception, message,
                exception != null ? exception.getErrorCode() : -1, "101",
                exception != null ? exception.getLevel() : 1);
    }

    public static BuriedModel createExceptionEventSimple(AbstractException exception, String message) {
        return createExceptionEventTyped(exception, message, null);
    }

    public static BuriedModel createExceptionEventTyped(AbstractException exception, String message,
                                                        String taskType) {
        return buildEvent(newBuilder(null, "1", taskType), exception, message,
                exception != null ? exception.getErrorCode() : -1, "101",
                exception != null ? exception.getLevel() : 1);
    }

    /**
     * The given code goes into the JSON message only; the event's own code is fixed at 800000.
     */
    public static BuriedModel createCodeEvent(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", message);
        } catch (JSONException e) {
            return null;
        }
        String msgInfo = json.toString();
        return BuriedModel.buildEvent(BuriedModel.newBuilder(null, "1", null), null, msgInfo,
                800000, "101", -1);
    }

    /**
     * searchState becomes 1 or 0 in the JSON; category "2" resolves to event id "1003".
     */
    public static BuriedModel createSearchRecord(String query, int showNum, String searchDetail,
                                                 boolean searchState, long costTime, String resourceName) {
        JSONObject searchJson = new JSONObject();
        try {
            searchJson.put("query", query);
            searchJson.put("recallCount", showNum);
            searchJson.put("stageCosts", searchDetail);
            searchJson.put("searchState", searchState ? 1 : 0);
            searchJson.put("costTime", costTime);
        } catch (JSONException e) {
            return null;
        }
        String searchReport = searchJson.toString();
        BuriedModelBuilder builder = newBuilder(resourceName, "2", null);
        return buildEvent(builder, null, searchReport, 500000, "101", -1);
    }

    /**
     * state becomes 1 or 0; category "1" resolves to "1002".
     */
    public static BuriedModel createVectorEvent(boolean state, long totalTime,
                                                long totalEmbCount, int groupCount, String resourceName) {
        JSONObject json = new JSONObject();
        try {
            json.put("vectorNum", totalEmbCount);
            json.put("state", state ? 1 : 0);
            json.put("time", totalTime);
            json.put("execTimes", groupCount);
        } catch (JSONException e) {
            return null;
        }
        String vectorResult = json.toString();
        BuriedModelBuilder builder = newBuilder(resourceName, "1", null);
        return buildEvent(builder, null, vectorResult, 600000, "101", -1);
    }

    /**
     * Category "2" resolves to "1003"; the message holds the vector count, time, top-K and result
     * count.
     */
    public static BuriedModel createSearchResultEvent(int vectorDatabaseSize, int groupCount,
                                                      int totalPos, long totalTime, String resourceName) {
        JSONObject json = new JSONObject();
        try {
            json.put("vectorNum", vectorDatabaseSize);
            json.put("time", totalTime);
            json.put("topK", groupCount);
            json.put("searchResultNum", totalPos);
        } catch (JSONException e) {
            return null;
        }
        String searchVectorResult = json.toString();
        BuriedModelBuilder builder = newBuilder(resourceName, "2", null);
        return buildEvent(builder, null, searchVectorResult, 700000, "101", -1);
    }

    /**
     * errorCode is stored as the event id, so getErrorCode returns it when no exception is given,
     * or -1 when it is 0.
     */
    public static BuriedModel buildEvent(BuriedModelBuilder builder,
                                         AbstractException exception, String message, int errorCode, String logTag, int level) {
        builder.withLogTag(logTag);
        builder.withEventId(errorCode);
        builder.withLevel(level);
        builder.withException(exception);
        builder.withMessage(message);
        return builder.build();
    }

}
