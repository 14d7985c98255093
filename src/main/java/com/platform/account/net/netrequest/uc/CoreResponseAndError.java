/*
 * Response envelope read by Gson, holding a success flag, code, message, result data and an
 * optional nested error with an ErrorData payload. The static error factory builds a local failure
 * value that keeps its payload in a separate private field. traceControl and logControl both
 * decide from the success flag.
 */
package com.platform.account.net.netrequest.uc;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.platform.account.net.trace.LogScope;

import java.util.Map;

/**
 * description: 带error泛型的返回类, ErrorData 用来指定错误返回的结构
 */
@Keep
public class CoreResponseAndError<Result,ErrorData> {

    public boolean success;
    public int code;
    /**
     * Gson reads the message from either a message or a msg key.
     */
    @SerializedName(value = "message",alternate = {"msg"})
    public String message;
    public Result data;
    public ErrorResp<ErrorData> error;//缺失则为null

    @Keep
    public static class ErrorResp<ErrorData> {

        public int code;
        @SerializedName(value = "message",alternate = {"msg"})
        public String message;
        public ErrorData errorData;
    }

    /**
     * Separate from error.errorData: getErrorData returns this field, which the error factory
     * fills; Gson also maps private fields, so a top-level errorData key would fill it too.
     */
    private ErrorData errorData;
    private CoreResponseAndError(int code,String message,ErrorData errorData) {
        this.code = code;
        this.message = message;
        this.errorData = errorData;
    }

    /**
     * Leaves success false and error null, so a value built here reports isSuccess false and
     * getError null.
     */
    public static <Result,ErrorData> CoreResponseAndError<Result,ErrorData> error(int code, String message, ErrorData errorData) {
        return new CoreResponseAndError<>(code,message,errorData);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Result getData() {
        return data;
    }

    public ErrorResp<ErrorData> getError() {
        return error;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Result data) {
        this.data = data;
    }

    public void setError(ErrorResp<ErrorData> error) {
        this.error = error;
    }

    public boolean traceControl(Map<String, String> traceTags) {
        return !success;
    }

    /**
     * Successful responses map to LOG_CLEARTEXT_PART and failed ones to LOG_ALL; traceControl
     * likewise returns true only on failure and ignores its map.
     */
    public LogScope logControl() {
        return success? LogScope.LOG_CLEARTEXT_PART:LogScope.LOG_ALL;
    }
}
