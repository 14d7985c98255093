/*
 * Holds the two interceptor singletons in a fixed order, keyword first and gallery second. The
 * list is unmodifiable, so adding an interceptor means editing this initializer.
 */
package com.oplus.oss.enginecore.searchengine.interceptor;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InterceptorRegistry {
    public static final List<AbstractRequestInterceptor> INTERCEPTORS = Collections.unmodifiableList(
        Stream.of(new AbstractRequestInterceptor[]{SimpleKeywordInterceptor.getInstance(),
                GalleryTimestampInterceptor.getInstance()})
            .collect(Collectors.toList()));
}
