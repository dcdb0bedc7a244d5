/*
 * Hands out one in-process cache per name. Each cache is created on the first request and reused
 * afterwards, and it is a synchronized HashMap behind the ICache get, put and remove calls, so its
 * entries live only in this JVM and nothing here ever evicts them.
 */
package com.ai.ipu.server.cache;

import com.ai.ipu.cache.ICache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工厂, 每个缓存名对应一个进程内缓存
 */
public class CacheFactory {

    private static final Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    public static ICache getCache(String cacheName) {
        // computeIfAbsent on the ConcurrentHashMap makes concurrent first calls for one name
        // receive the same cache.
        return caches.computeIfAbsent(cacheName, name -> {
            final Map<Object, Object> elements = Collections.synchronizedMap(new HashMap<Object, Object>());
            return new ICache() {
                @Override
                public Object get(Object key) {
                    return elements.get(key);
                }

                @Override
                public void put(Object key, Object value) {
                    elements.put(key, value);
                }

                @Override
                public void remove(Object key) {
                    elements.remove(key);
                }
            };
        });
    }
}
