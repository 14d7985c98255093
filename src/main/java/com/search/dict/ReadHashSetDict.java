package com.search.dict;

import java.util.HashSet;

/**
 * read dict with all word in one line, and parse the information into a HashSet
 */
public class ReadHashSetDict extends AbstractReadDict<HashSet<String>> {
    @Override
    public void clear(HashSet<String> dict) {
        dict.clear();
    }

    @Override
    public void handleLine(String line, HashSet<String> dict) {
        // Duplicate lines collapse, and lines are stored untrimmed while lookups trim only the
        // query.
        dict.add(line);
    }

    public ReadHashSetDict(String filePath) {
        super(new HashSet<>(), filePath);
    }
}
