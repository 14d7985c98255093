/*
 * Describes a vibration effect for LinearmotorVibrator as one of two platform effect objects,
 * chosen by the version check. Builder creates the matching platform builder, forwards each setter
 * to it and returns itself for chaining. build() wraps the platform effect that results.
 * LinearmotorVibrator reads the two package-private fields, and only the field for the branch that
 * built the effect is non-null. The public EFFECT_ ints are type values meant for setEffectType
 * and are assigned in the static block.
 */
package com.heytap.addon.os;

import com.heytap.addon.utils.VersionUtils;

public class WaveformEffect {

    /**
     * Declared non-final and filled in by the static block, so they are not compile-time constants
     * and cannot serve as switch case labels.
     */
    public static int EFFECT_MODERATE_SHORT_VIBRATE_ONCE;
    public static int EFFECT_WEAK_SHORT_VIBRATE_ONCE;
    public static int EFFECT_WEAKEST_SHORT_VIBRATE_ONCE;
    public static int EFFECT_VIBRATE_WITH_RINGTONE;
    public static int EFFECT_NOTIFICATION_SYMPHONIC;
    public static int EFFECT_NOTIFICATION_STREAK;
    public static int EFFECT_NOTIFICATION_HEARTBEAT;
    public static int EFFECT_NOTIFICATION_REMIND;
    public static int EFFECT_NOTIFICATION_RAPID;
    public static int EFFECT_RINGTONE_NOVIBRATE;
    public static int EFFECT_CUSTOMIZED_THREE_DIMENSION_TOUCH;

    static {
        // Both branches assign identical numbers, so the constants do not depend on the check. For
        // example, EFFECT_VIBRATE_WITH_RINGTONE is 64 and EFFECT_RINGTONE_NOVIBRATE is 67 either
        // way.
        if (VersionUtils.greaterOrEqualsToR()) {
            EFFECT_MODERATE_SHORT_VIBRATE_ONCE = 2;
            EFFECT_WEAK_SHORT_VIBRATE_ONCE = 1;
            EFFECT_WEAKEST_SHORT_VIBRATE_ONCE = 0;
            EFFECT_VIBRATE_WITH_RINGTONE = 64;
            EFFECT_NOTIFICATION_SYMPHONIC = 4;
            EFFECT_NOTIFICATION_STREAK = 5;
            EFFECT_NOTIFICATION_HEARTBEAT = 6;
            EFFECT_NOTIFICATION_REMIND = 7;
            EFFECT_NOTIFICATION_RAPID = 8;
            EFFECT_RINGTONE_NOVIBRATE = 67;
            EFFECT_CUSTOMIZED_THREE_DIMENSION_TOUCH = 49;
        } else {
            EFFECT_MODERATE_SHORT_VIBRATE_ONCE = 2;
            EFFECT_WEAK_SHORT_VIBRATE_ONCE = 1;
            EFFECT_WEAKEST_SHORT_VIBRATE_ONCE = 0;
            EFFECT_VIBRATE_WITH_RINGTONE = 64;
            EFFECT_NOTIFICATION_SYMPHONIC = 4;
            EFFECT_NOTIFICATION_STREAK = 5;
            EFFECT_NOTIFICATION_HEARTBEAT = 6;
            EFFECT_NOTIFICATION_REMIND = 7;
            EFFECT_NOTIFICATION_RAPID = 8;
            EFFECT_RINGTONE_NOVIBRATE = 67;
            EFFECT_CUSTOMIZED_THREE_DIMENSION_TOUCH = 49;
        }
    }

    /**
     * Package-private so that LinearmotorVibrator can pass it to the R-branch vibrator; null for
     * effects built on the other branch.
     */
    com.oplus.os.WaveformEffect mWaveformEffect;

    /**
     * Read by LinearmotorVibrator on the non-R branch; null for effects built on the R branch.
     */
    com.oppo.os.WaveformEffect mEffect;

    /**
     * Both constructors are private, so an effect can only be created through Builder.build().
     */
    private WaveformEffect(com.oplus.os.WaveformEffect effect) {
        mWaveformEffect = effect;
    }

    private WaveformEffect(com.oppo.os.WaveformEffect effect) {
        mEffect = effect;
    }


    public static class Builder {
        /**
         * Public, but only one of the two builders is non-null after construction, chosen by the
         * same check as every setter.
         */
        public com.oplus.os.WaveformEffect.Builder mWaveformEffectBuilder;

        public com.oppo.os.WaveformEffect.Builder mEffectBuilder;

        public Builder() {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder = new com.oplus.os.WaveformEffect.Builder();
            } else {
                mEffectBuilder = new com.oppo.os.WaveformEffect.Builder();
            }
        }

        /**
         * Any int is passed on unchanged, and this wrapper does no range check.
         */
        public Builder setEffectType(int type) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setEffectType(type);
            } else {
                mEffectBuilder.setEffectType(type);
            }
            return this;
        }

        /**
         * Takes a boxed Boolean and hands it to the platform builder as is.
         */
        public Builder setEffectLoop(Boolean loop) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setEffectLoop(loop);
            } else {
                mEffectBuilder.setEffectLoop(loop);
            }
            return this;
        }

        public Builder setRingtoneFilePath(String path) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setRingtoneFilePath(path);
            } else {
                mEffectBuilder.setRingtoneFilePath(path);
            }
            return this;
        }

        public Builder setUsageHint(int hint) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setUsageHint(hint);
            } else {
                mEffectBuilder.setUsageHint(hint);
            }
            return this;
        }

        public Builder setIsRingtoneCustomized(boolean isRingtoneCustomized) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setIsRingtoneCustomized(isRingtoneCustomized);
            } else {
                mEffectBuilder.setIsRingtoneCustomized(isRingtoneCustomized);
            }
            return this;
        }

        public Builder setRingtoneVibrateType(int type) {
            if (VersionUtils.greaterOrEqualsToR()) {
                mWaveformEffectBuilder.setRingtoneVibrateType(type);
            } else {
                mEffectBuilder.setRingtoneVibrateType(type);
            }
            return this;
        }

        /**
         * Each call creates a new wrapper around whatever the platform builder's build() returns
         * from its current settings. Which constructor runs depends on the check: the R branch
         * fills mWaveformEffect, and the other branch fills mEffect.
         */
        public WaveformEffect build() {
            if (VersionUtils.greaterOrEqualsToR()) {
                return new WaveformEffect(mWaveformEffectBuilder.build());
            } else {
                return new WaveformEffect(mEffectBuilder.build());
            }
        }
    }
}
