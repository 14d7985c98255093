package com.search.dalib;

/**
 * A warning of the native analyzer; built by JNI and handed to NlpResponse.setWarnings.
 */
public class DAWarning {
}
