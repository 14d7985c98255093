package com.search.dict;

import android.text.TextUtils;

import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.utils.QpLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * this is abstract class for read a dict file and storage in some data structure
 * all the dict file should read and parse by this class's sub class
 * @param <T> the type of data storage
 */
public abstract class AbstractReadDict<T> {
    private static final String TAG = AbstractReadDict.class.getSimpleName();

    protected T mData;
    protected String mFilePath;

    /**
     * constructor of abstract class, input the dict specific path and the data structure stored in
     * @param data the data structure want to storage the words in dict
     * @param filePath the dict specific path
     * @throws InitFatalException when data is null or filePath is empty
     */
    public AbstractReadDict(T data, String filePath) throws InitFatalException {
        // Both checks run before any field is set, so a constructed reader always has a store and
        // a non-empty path.
        if (data == null) {
            throw new InitFatalException("when create AbstractDictFileReader,data is empty", 32);
        }
        if (TextUtils.isEmpty(filePath)) {
            throw new InitFatalException("when create AbstractDictFileReader,filePath is empty", 33);
        }
        mData = data;
        mFilePath = filePath;
    }

    public T getDict() {
        return mData;
    }

    /**
     * a abstract method, deal with one line data in dict
     * @param line the one reading line data in dict
     * @param dict the dict read information stored in
     */
    public abstract void handleLine(String line, T dict);

    public abstract void clear(T dict);

    /**
     * init dict get the data structure with readed strings stored in
     * @return true while the init successfully, false while failure
     */
    public boolean initDict() throws IllegalArgumentException {
        QpLog.d(TAG, "entry initDict");
        // Clearing first makes a repeated initDict replace earlier content instead of merging with
        // it.
        clear(mData);
        boolean result = true;
        // A malformed path throws InvalidPathException, which is an IllegalArgumentException and
        // is not caught here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(Paths.get(mFilePath)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped, so handleLine never sees an empty string.
                if (!TextUtils.isEmpty(line)) {
                    handleLine(line, mData);
                }
            }
        } catch (IOException ioExceptionErr) {
            QpLog.e(TAG, "init dict failure getDictList:due to IOException:"
                    + ioExceptionErr);
            // Lines handled before the failure stay in the store, so a false result can leave it
            // partly filled.
            result = false;
        }
        return result;
    }


}
