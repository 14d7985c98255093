/*
 * Looks up methods of one named class by key and remembers each resolved Method in a map.
 * findMethod checks that map first. On a miss it reads the stored name and parameter type names,
 * and toClasses turns those names into classes for a reflective lookup.
 */
package com.oplus.epona.provider;

import java.lang.reflect.Method;
import java.util.Map;

public class ProviderMethodCache {
    public String action;
    public String className;
    public Map<String, MethodInfo> methodInfos;
    /**
     * Filled lazily by findMethod. A key stays absent while resolution keeps failing, so every
     * later call for that key tries again.
     */
    public Map<String, Method> methodCache;

    // Resolves the method reflectively on first use and caches it; returns null on any failure.
    public Method findMethod(String methodName) {
        Method cacheMethod = this.methodCache.get(methodName);
        if (cacheMethod != null) {
            return cacheMethod;
        }
        MethodInfo methodInfo = this.methodInfos.get(methodName);
        try {
            // An unknown key gives a null MethodInfo, whose dereference throws here and lands in
            // the catch, so the result is null.
            Method method = Class.forName(this.className).getDeclaredMethod(methodInfo.getName(), toClasses(methodInfo.getParameterTypes()));
            this.methodCache.put(methodName, method);
            return method;
        } catch (Exception e) {
            return null;
        }
    }

    public String getAction() {
        return this.action;
    }

    public final Class<?>[] toClasses(String[] parameterTypes) throws ClassNotFoundException {
        // A null result makes getDeclaredMethod look for a method with no parameters, the same as
        // an empty array would.
        if (parameterTypes == null || parameterTypes.length == 0) {
            return null;
        }
        int length = parameterTypes.length;
        Class<?>[] classes = new Class[length];
        for (int i = 0; i < length; i++) {
            // Each name must be one that Class.forName accepts. A failure propagates out to
            // findMethod, which then returns null.
            classes[i] = Class.forName(parameterTypes[i]);
        }
        return classes;
    }
}
