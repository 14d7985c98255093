/*
 * Calls single-String-argument public methods chosen by property name through reflection, caching
 * Method objects in a concurrent map keyed by class simple name and method name.
 */
package com.oplus.omes.pcc.ssdk.util;

import com.oplus.omes.pcc.ssdk.exception.DataRecognizedException;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SetterReflectionUtils {
    public static final ConcurrentHashMap<String, MethodHolder> methodCache = new ConcurrentHashMap<>(32, 0.75F);
    public static final boolean cacheEnabled = true;

    public static boolean invokeSetter(Object obj, String propertyName, String value) {
        try {
            // The method name is built from the capitalized property name, and only a public
            // method taking exactly one String is matched.
            Method method = findCachedMethod("" + StringUtil2.capitalize(propertyName), obj.getClass());
            method.invoke(obj, value);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Exception e) {
            // Any other failure, such as an exception inside the target method, is wrapped in
            // DataRecognizedException.
            throw new DataRecognizedException((Throwable)e);
        }
    }

    public static Method findCachedMethod(String methodName,
                                          Class<?> clazz) throws NoSuchMethodException {
        // Cached per declaring class and method name
        String cacheKey = clazz.getSimpleName() + "_" + methodName;
        if (cacheEnabled && methodCache.containsKey(cacheKey)) {
            return methodCache.get(cacheKey).method;
        }
        Method method = clazz.getMethod(methodName, String.class);
        MethodHolder wrapper = new MethodHolder(method);
        if (cacheEnabled) {
            // putIfAbsent keeps the first stored entry if two threads resolve the same key at
            // once.
            methodCache.putIfAbsent(cacheKey, wrapper);
        }
        return method;
    }

}
