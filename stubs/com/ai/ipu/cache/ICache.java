/*
 * Stand-in for the cache interface of the ai.ipu cache package: only the members this project
 * calls.
 */
package com.ai.ipu.cache;

public interface ICache {

    Object get(Object key);

    void put(Object key, Object value);

    void remove(Object key);
}
