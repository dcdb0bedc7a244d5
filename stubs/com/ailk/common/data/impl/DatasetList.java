/*
 * Stand-in for the data list of the ailk common data package, handing on to fastjson: made from a
 * JSON array's text, each object in it becoming a DataMap, and written back as JSON text.
 */
package com.ailk.common.data.impl;

import com.ailk.common.data.IDataset;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Map;

public class DatasetList extends ArrayList<Object> implements IDataset {
    private static final long serialVersionUID = 1L;

    public DatasetList() {
    }

    @SuppressWarnings("unchecked")
    public DatasetList(String json) {
        JSONArray array = JSON.parseArray(json);
        if (array == null) {
            return;
        }
        for (Object element : array) {
            if (element instanceof Map) {
                DataMap data = new DataMap();
                data.putAll((Map<String, Object>) element);
                element = data;
            }
            add(element);
        }
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
