package com.oplus.oss.common.utils.processor;

/**
 * Both overloads ignore their arguments, whatever the weight type.
 */
public class PayloadNormalization {

    /**
     * payload为int场景，当前固定返回0
     *
     * @param payload payload
     * @param maxIntWeight max weight
     * @return 0
     */
    public static long normalizePayload(double payload, int maxIntWeight) {
        return 0;
    }

    /**
     * payload为long场景，当前固定返回0
     *
     * @param payload payload
     * @param maxIntWeight max weight
     * @return 0
     */
    public static long normalizePayload(double payload, double maxIntWeight) {
        return 0;
    }
}
