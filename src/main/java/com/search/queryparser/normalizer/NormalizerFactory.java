/*
 * Builds normalizers from the option names that DefaultNormalizer understands.
 */
package com.search.queryparser.normalizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NormalizerFactory {
    private static final HashSet<String> DEFAULT_SUPPORT_NORMALIZER_NAME = new HashSet<String>() {
        {
            add(DefaultNormalizer.TO_HALF_WIDTH);
            add(DefaultNormalizer.TO_LOWER);
            add(DefaultNormalizer.TO_SIMPLIFIED);
        }
    };

    /**
     * Returns null for a name outside the supported set, rather than returning an inert
     * normalizer.
     */
    public static INormalizer getNormalizer(String name) {
        if (DEFAULT_SUPPORT_NORMALIZER_NAME.contains(name)) {
            return new DefaultNormalizer(name);
        } else {
            return null;
        }
    }

    /**
     * Always returns a one-element list holding a single normalizer that merges all the names.
     * Unknown names are ignored rather than rejected.
     */
    public static List<INormalizer> getNormalizer(List<String> name) {
        List<INormalizer> list = new ArrayList<>();
        list.add(new DefaultNormalizer(name));
        return list;
    }


}
