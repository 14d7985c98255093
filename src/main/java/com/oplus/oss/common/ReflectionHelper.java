/*
 * Creates objects and looks up methods by class name through reflection, logging and returning
 * null when one of the caught reflection exceptions occurs.
 */
package com.oplus.oss.common;

import com.oplus.oss.common.utils.DmpLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

    public static Object newInstance(String className, Class[] paramTypes, Object[] args) {
        Object obj = null;
        try {
            Class<?> clazz = Class.forName(className);
            // getConstructor finds only public constructors whose parameter types match paramTypes
            // exactly, so setAccessible does not widen the lookup.
            Constructor<?> constructor = clazz.getConstructor(paramTypes);
            constructor.setAccessible(true);
            obj = constructor.newInstance(args);
        } catch (ClassNotFoundException | NoSuchMethodException |
                IllegalAccessException | InstantiationException | InvocationTargetException e) {
            DmpLog.error("Reflection", "getInstance of " + className + " failed, exception: " + e.toString());
        }
        return obj;
    }

    public static Method getMethod(String className, String methodName, Class[] paramTypes) {
        Method method = null;
        try {
            Class<?> clazz = Class.forName(className);
            // Finds public methods, including inherited ones, matching the name and parameter
            // types; a miss is logged and returns null.
            method = clazz.getMethod(methodName, paramTypes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            DmpLog.error("Reflection", "getMethod of " + className + "/" + methodName + " failed, exception: " + e.toString());
        }
        return method;
    }
}
