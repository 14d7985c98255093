package com.heytap.mspsdk.ratelimit;

/**
 * Msp 通道进程 方法调用的频率控制配置信息，可以精确到某个方法，可以控制一段时间内的调用次数及每次调用的间隔
 */
public class RateLimitConfig {

    /**
     * 一段时间内的最大调用次数
     */
    private int maxCalls;

    /**
     * 一段时间（秒）
     */
    private int timeWindowSeconds;

    /**
     * 每次调用的间隔时间（秒）
     */
    private int callIntervalSeconds;

    /**
     * Values are stored unchecked. A call is only limited when maxCalls > 0, timeWindowSeconds > 0
     * and callIntervalSeconds >= 0; any other combination makes the manager return
     * NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT. An interval of 0 turns off the interval check.
     */
    public RateLimitConfig(int maxCalls, int timeWindowSeconds, int callIntervalSeconds) {
        this.maxCalls = maxCalls;
        this.timeWindowSeconds = timeWindowSeconds;
        this.callIntervalSeconds = callIntervalSeconds;
    }

    public int getCallIntervalSeconds() {
        return callIntervalSeconds;
    }

    public int getMaxCalls() {
        return maxCalls;
    }

    public int getTimeWindowSeconds() {
        return timeWindowSeconds;
    }

    /**
     * The manager reads the config on every call, so a setter takes effect on the next call.
     */
    public void setCallIntervalSeconds(int callIntervalSeconds) {
        this.callIntervalSeconds = callIntervalSeconds;
    }

    public void setMaxCalls(int maxCalls) {
        this.maxCalls = maxCalls;
    }

    public void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    @Override
    public String toString() {
        return "RateLimitConfig{" +
                "maxCalls=" + maxCalls +
                ", timeWindowSeconds=" + timeWindowSeconds +
                ", callIntervalSeconds=" + callIntervalSeconds +
                '}';
    }
}
