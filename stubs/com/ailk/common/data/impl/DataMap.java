/*
 * Stand-in for the data map of the ailk common data package, handing on to fastjson: made from a
 * JSON object's text, and written back as JSON text by toString.
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class DataMap extends HashMap<String, Object> implements IData {
    private static final long serialVersionUID = 1L;

    public DataMap() {
    }

    public DataMap(String json) {
        Map<String, Object> map = JSON.parseObject(json);
        if (map != null) {
            putAll(map);
        }
    }

    @Override
    public String getString(String name) {
        return getString(name, null);
    }

    @Override
    public String getString(String name, String defaultValue) {
        Object value = get(name);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
