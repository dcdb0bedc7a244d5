/*
 * Stand-in for the thread-local registry of the ai.ipu basic package: one ThreadLocal per name, so
 * that all code asking for a name shares it, and removes() clears the current thread's value of
 * every registered one at the end of a request.
 */
package com.ai.ipu.basic.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadLocalManager {

    private static final Map<String, ThreadLocal<?>> threadLocals = new ConcurrentHashMap<String, ThreadLocal<?>>();

    @SuppressWarnings("unchecked")
    public static <T> ThreadLocal<T> getThreadLocal(String name, Class<T> type) {
        return (ThreadLocal<T>) threadLocals.computeIfAbsent(name, k -> new ThreadLocal<T>());
    }

    public static void remove(String name) {
        ThreadLocal<?> threadLocal = threadLocals.get(name);
        if (threadLocal != null) {
            threadLocal.remove();
        }
    }

    public static void removes() {
        for (ThreadLocal<?> threadLocal : threadLocals.values()) {
            threadLocal.remove();
        }
    }
}
