/*
 * Implements ICopyFile with three copies: path to descriptor, path to path, and descriptor to
 * path. All three share one loop: read up to 8192 bytes, write exactly the bytes read, add them to
 * a running count, and report that count with the total size. Only the descriptor-to-path copy
 * deletes an existing destination before writing.
 */
package com.oplus.oss.backup;

import com.oplus.oss.common.utils.DmpLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * Copies in 8192-byte chunks and reports (total, copied so far) to the optional IProcess after
 * every chunk. An IOException, a missing source included, is thrown to the caller as an
 * UncheckedIOException; the destination may then be missing or partly written.
 */
public class ProcessCopyFile  implements ICopyFile {
    private static final String TAG="ProcessCopyFile";

    @Override
    public void copy(Path source, FileDescriptor destination, IProcess process){
        File sourceFile = source.toFile();
        // Taken before opening. A missing source gives 0 here and then fails to open, so nothing
        // is copied or reported and the failure is thrown.
        long length = sourceFile.length();
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             FileOutputStream outputStream = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            long current = 0;
            while (true) {
                // Example: a 20000-byte source read in full buffers reports (20000, 8192), (20000,
                // 16384) and then (20000, 20000).
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                current += (long) read;
                DmpLog.error(TAG,"current = " + current);
                if (process != null) {
                    process.onProcess(length, current);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void copy(Path source, Path destination, IProcess process){
        File sourceFile = source.toFile();
        File destinationFile = destination.toFile();
        // As in the descriptor variant, the total is taken from the file before opening, and a
        // missing source gives 0 followed by a thrown failure.
        long length = sourceFile.length();
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[8192];
            long current = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                current += (long) read;
                DmpLog.error(TAG,"current = " + current);
                if (process != null) {
                    process.onProcess(length, current);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void copy(FileDescriptor source, Path destination, IProcess process){
        File destinationFile = destination.toFile();
        // An existing destination is removed first. The result of delete is not checked, and
        // opening the output stream below truncates the file in any case.
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
            inputStream.getFD();
            // Here the total comes from the channel size of the source descriptor, not from a
            // path.
            long size = inputStream.getChannel().size();
            byte[] buffer = new byte[8192];
            long current = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                current += (long) read;
                DmpLog.error(TAG,"current = " + current);
                if (process != null) {
                    process.onProcess(size, current);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
