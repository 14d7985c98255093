/*
 * Static capability checks for the simulated-click code. The rotation, orientation and display
 * checks return true unconditionally. The SDK check compares the OS version from getSdkInt against
 * 22.
 */
package com.oplus.filemanager.simulateclick;

import kotlin.Result;
import kotlin.ResultKt;

public abstract class SimulateClickCompat {
    public static final boolean isSdkAtLeast22() {
        int sdkInt = getSdkInt();
        // Because getSdkInt yields 0 when the version cannot be read, the check is false in that
        // case.
        return sdkInt >= 22;
    }

    public static final boolean isRotationFlagSupported() {
        return true;
    }

    public static final boolean isOrientationFlagSupported() {
        return true;
    }

    public static final boolean isDisplayFlagSupported() {
        return true;
    }

    // Falls back to 0 when the OS version cannot be read.
    public static final int getSdkInt() {
        Object result;
        try {
            // On success the Result value is the Integer itself, which the final cast to Number
            // reads. A thrown error becomes a failure object, which is replaced below.
            result = Result.constructor_impl(Integer.valueOf(OsVersion.getOsVersion()));
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        if (Result.isFailure_impl(result)) {
            result = 0;
        }
        return ((Number) result).intValue();
    }
}
