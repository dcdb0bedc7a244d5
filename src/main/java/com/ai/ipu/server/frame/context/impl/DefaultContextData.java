/*
 * Context data kept in one IData map, with a dirty flag that records whether setData or put has
 * changed it since the flag was last cleared. It implements Serializable and supports only the
 * IData side of IContextData.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.Serializable;
import java.util.Map;

/**
 * 上下文数据容器
 * 
 * 
 */
public class DefaultContextData implements IContextData, Serializable {
    private static final long serialVersionUID = -5586872951008027439L;

    /**
     * Starts empty. setData accepts null, after which get and put throw NullPointerException.
     */
    protected IData data = new DataMap();

    protected boolean isDirty;

    /**
     * 获取数据
     * 
     * @return
     */
    public IData getData() {
        return data;
    }

    /**
     * 设置数据
     * 
     * @param contextData
     */
    public void setData(IData contextData) {
        this.data = contextData;
        setDirty(true);
    }

    /**
     * 存放数据
     * 
     * @param key
     * @param value
     */
    public void put(String key, Object value) {
        this.data.put(key, value);
        // Each put sets the flag even when the value is unchanged, and only a caller's
        // setDirty(false) clears it.
        setDirty(true);
    }

    /**
     * 获取数据
     * 
     * @param key
     * @return
     */
    public Object get(String key) {
        return this.data.get(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#isDirty()
     */
    public boolean isDirty() {
        return this.isDirty;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#setDirty(boolean)
     */
    public void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    /**
     * 获取Map映射，此实现不支持，返回null
     * 
     * @return
     */
    public Map<String, Object> getMapData() {
        return null;
    }

    /**
     * 设置Map映射，此实现不支持，忽略
     * 
     * @param mapData
     */
    public void setMapData(Map<String, Object> mapData) {
    }
}
