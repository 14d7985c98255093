package com.oplus.filemanager.simulateclick;

import android.content.ContentResolver;

/**
 * Callback for writing a string value through a ContentResolver, with the writing left to
 * implementers.
 */
public interface SettingWriter {
    public abstract void writeSetting(ContentResolver resolver, String valueString);
}
