/*
 * Wraps the linear motor vibrator system service. The service is looked up once from the Context
 * by a shared name and cast to the type the version check selects. vibrate and cancelVibrate pass
 * on the matching inner effect from a WaveformEffect. Both do nothing when the lookup returned
 * null, and isLinearmotorVibratorAvailable reports that case.
 */
package com.heytap.addon.os;

import android.content.Context;

import com.heytap.addon.utils.VersionUtils;

public class LinearmotorVibrator {
    /**
     * Both branches assign the same name, so its value does not depend on the check.
     */
    public static String LINEARMOTORVIBRATOR_SERVICE;

    private com.oplus.os.LinearmotorVibrator mLinearmotorVibrator;

    private com.oppo.os.LinearmotorVibrator mVibrator;
    static {
        if (VersionUtils.greaterOrEqualsToR()) {
            LINEARMOTORVIBRATOR_SERVICE = "linearmotor";
        } else {
            LINEARMOTORVIBRATOR_SERVICE = "linearmotor";
        }
    }

    /**
     * getSystemService returns null for a name the platform does not provide, and the field then
     * stays null, so the other methods treat the vibrator as unavailable.
     */
    public LinearmotorVibrator(Context context) {
        if (VersionUtils.greaterOrEqualsToR()) {
            mLinearmotorVibrator = (com.oplus.os.LinearmotorVibrator)
                    context.getSystemService(LINEARMOTORVIBRATOR_SERVICE);
        } else {
            mVibrator = (com.oppo.os.LinearmotorVibrator) context.getSystemService(LINEARMOTORVIBRATOR_SERVICE);
        }
    }

    /**
     * Reads the inner effect for this branch, which is set only if the effect was built under the
     * same check.
     */
    public void cancelVibrate(WaveformEffect effect) {
        if (VersionUtils.greaterOrEqualsToR()) {
            if (mLinearmotorVibrator != null) {
                mLinearmotorVibrator.cancelVibrate(effect.mWaveformEffect);
            }
        } else {
            if (mVibrator != null) {
                mVibrator.cancelVibrate(effect.mEffect);
            }
        }
    }

    /**
     * True only when the service object for the current branch was found at construction.
     */
    public boolean isLinearmotorVibratorAvailable() {
        if (VersionUtils.greaterOrEqualsToR()) {
            if (mLinearmotorVibrator != null) {
                return true;
            }
        } else {
            if (mVibrator != null) {
                return true;
            }
        }
        return false;
    }

    public void vibrate(WaveformEffect effect) {
        if (VersionUtils.greaterOrEqualsToR()) {
            if (mLinearmotorVibrator != null) {
                mLinearmotorVibrator.vibrate(effect.mWaveformEffect);
            }
        } else {
            if (mVibrator != null) {
                mVibrator.vibrate(effect.mEffect);
            }
        }
    }
}
