package com.ai.ipu.server.frame.context;

import com.ailk.common.data.IData;

import java.util.Map;

/**
 * 上下文数据
 * 
 */
public interface IContextData {

    /**
     * 获取映射数据
     * 
     * @return
     */
    public Map<String, Object> getMapData();

    /**
     * 映射数据
     * 
     * @param mapData
     */
    public void setMapData(Map<String, Object> mapData);

    /**
     * 获取数据
     * 
     * @return
     */
    public IData getData();

    /**
     * 设置数据
     * 
     * @param contextData
     */
    public void setData(IData contextData);

    /**
     * 存放数据
     * 
     * @param key
     * @param value
     */
    public void put(String key, Object value);

    /**
     * 获取数据
     * 
     * @param key
     * @return
     */
    public Object get(String key);

    /**
     * 数据是否被修改
     * 
     * @return boolean
     */
    public boolean isDirty();

    /**
     * 设置是否被修改
     * 
     * @param isDirty
     */
    public void setDirty(boolean isDirty);
}
