package com.oplus.oss.service;

import android.content.ContentResolver;

import com.oplus.coreapp.appfeature.AppFeatureProviderUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only device configuration: a phone whose vendor app-feature list turns AI Ask on
 * ("com.oplus.dmp.aiask_enable" = 1); every other feature keeps the stand-in's answer.
 */
@Implements(AppFeatureProviderUtils.class)
public class ShadowAiAskDevice {
    @Implementation
    public static int e(ContentResolver resolver, String feature, int def) {
        return "com.oplus.dmp.aiask_enable".equals(feature) ? 1 : def;
    }
}
