/*
 * Copies data between file descriptors and paths in three combinations, reporting progress through
 * its own nested IProcess with a long progress and total.
 */
package com.oplus.oss.backup;

import java.io.FileDescriptor;
import java.nio.file.Path;

public interface ICopyFile {
    void copy(FileDescriptor source, Path path, IProcess process);
    void copy(Path source, FileDescriptor destination, IProcess process);
    void copy(Path source, Path destination, IProcess process);
    interface IProcess {
        void onProcess(long progress, long total);
    }
}
