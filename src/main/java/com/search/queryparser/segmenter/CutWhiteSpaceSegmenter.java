package com.search.queryparser.segmenter;

import android.os.Bundle;

import com.search.dalib.SimpleTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * 以空格切割的Segmenter Service
 *
 */
public class CutWhiteSpaceSegmenter implements ISegmenter {

    public CutWhiteSpaceSegmenter() {

    }

    @Override
    public List<SimpleTerm> segment(String query, Bundle extra) {
        List<SimpleTerm> terms = new ArrayList<>();
        // Leading whitespace yields an empty first token, and trailing whitespace yields none. A
        // null query throws.
        String[] tokens = query.split("\\s+");
        int offset = 0;

        for (int i = 0; i < tokens.length; i++) {
            offset = query.indexOf(tokens[i], offset);
            terms.add(new SimpleTerm(tokens[i], 6.6, i, offset));
            // Offset is the token's start position in the query: "ab cd" gives offsets 0 and 3.
            offset += tokens[i].length();
        }

        return terms;
    }
}
