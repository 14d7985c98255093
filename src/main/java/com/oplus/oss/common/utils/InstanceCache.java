/*
 * Process-wide cache with at most one instance per class, built through the public no-arg
 * constructor on first request and reused afterwards. Cached lookups take no lock; creation is
 * serialized on the INSTANCE lock and checked again inside it. A class without a public no-arg
 * constructor, or whose constructor throws, yields null and nothing is cached.
 */
package com.oplus.oss.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InstanceCache {
  public static final InstanceCache INSTANCE = new InstanceCache();

  public Map<Class, Object> instances = new ConcurrentHashMap<>();

  public static <T> T getInstance(Class<T> clazz)
      throws InstantiationException, IllegalAccessException {
    if (INSTANCE.instances.containsKey(clazz)) {
      return (T) INSTANCE.instances.get(clazz);
    }

    synchronized (INSTANCE) {
      if (!INSTANCE.instances.containsKey(clazz)) {
        try {
          T instance = clazz.getConstructor().newInstance();
          INSTANCE.instances.put(clazz, instance);
        } catch (NoSuchMethodException | InvocationTargetException e) {
          return null;
        }
      }
    }
    return (T) INSTANCE.instances.get(clazz);
  }

  public static void removeInstance(Class<?> clazz) {
    INSTANCE.instances.remove(clazz);
  }
}
