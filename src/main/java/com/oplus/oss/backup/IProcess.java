/*
 * Progress callback that takes one int value, unlike ICopyFile's nested two-argument version.
 */
package com.oplus.oss.backup;

public interface IProcess {
    void onProcess(int progress);
}
