/*
 * Plain holder pairing a method name with its parameter type names, which the provider method
 * cache reads to resolve methods.
 */
package com.oplus.epona.provider;

public class MethodInfo {
    public String name;
    public String[] parameterTypes;

    public String getName() {
        return this.name;
    }

    public String[] getParameterTypes() {
        return this.parameterTypes;
    }
}
