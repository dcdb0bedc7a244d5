/*
 * Stand-in for the reflection helper of the ai.ipu basic package: creates objects by class name and
 * calls methods through java.lang.reflect. An exception thrown by the called method arrives wrapped
 * in InvocationTargetException, as callers expect.
 */
package com.ai.ipu.basic.reflect;

public class ReflectUtil {

    public static Object newInstance(String className) throws Exception {
        return newInstance(className, null, null);
    }

    public static Object newInstance(String className, Object[] args, Class<?>[] types) throws Exception {
        Class<?> clazz = Class.forName(className);
        return clazz.getConstructor(types == null ? new Class<?>[0] : types)
                .newInstance(args == null ? new Object[0] : args);
    }

    public static Object invokeMethod(Class<?> clazz, Object object, String methodName, Object[] args,
            Class<?>[] types) throws Exception {
        return clazz.getMethod(methodName, types).invoke(object, args);
    }
}
