/*
 * Field-less type listed under ResourceCoreConfig's fileContents key; toString defers to Object.
 */
package com.oplus.oss.config.resource;

public class FileContent {
    public FileContent() {
    }

    public String toString() {
        return super.toString();
    }
}
