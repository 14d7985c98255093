package com.search.queryparser.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Reflection {
    private static final String TAG = "Reflection";

    /**
     * Use reflection to instantiating exist class
     *
     * @param className Class name string
     * @param clazzes   Parameter's class of constructor, null means constructor has no parameters
     * @param values    Parameter's value of constructor, null means constructor has no parameters
     * @return Instance object of class "className"
     */
    public static Object getInstance(String className, Class[] clazzes, Object[] values) {
        Constructor constructor;
        try {
            Class<?> clazz = Class.forName(className);
            if ((clazzes == null) || (values == null)) {
                constructor = clazz.getConstructor();
            } else {
                constructor = clazz.getConstructor(clazzes);
            }
            // getConstructor finds only public constructors, so this call opens up no non-public
            // ones.
            constructor.setAccessible(true);
            if ((clazzes == null) || (values == null)) {
                return constructor.newInstance();
            } else {
                return constructor.newInstance(values);
            }
        } catch (Exception e) {
            QpLog.e(TAG, "getInstance of " + className + " failed, exception: " + e.toString());
            return null;
        }
    }

    /**
     * Use reflection to get Method of class
     *
     * @param className  Class name string
     * @param methodName Method name string
     * @param clazzes    Parameter's class of method
     * @return Method's instance
     */
    public static Method getMethod(String className, String methodName, Class[] clazzes) {
        Method method = null;
        try {
            Class<?> clazz = Class.forName(className);
            method = clazz.getMethod(methodName, clazzes);
            QpLog.d(TAG, "getMethod of " + className + "/" + methodName + " succeed");
        } catch (Exception e) {
            QpLog.e(TAG, "getMethod of " + className + "/" + methodName + " failed, exception: " + e.toString());
        }
        return method;
    }
}
