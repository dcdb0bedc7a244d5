/*
 * Context data kept in a plain HashMap with a dirty flag, as the map-based counterpart of
 * DefaultContextData. getData returns null and setData does nothing, while put, get and the map
 * accessors work on mapData. Unlike DefaultContextData, it does not implement Serializable.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

import java.util.HashMap;
import java.util.Map;

public class DefaultJsonContextData implements IContextData {
    protected Map<String, Object> mapData = new HashMap<String, Object>();

    protected boolean isDirty;

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#getData()
     */
    public IData getData() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ai.ipu.server.frame.context.IContextData#setData(com.ailk.common
     * .data.IData)
     */
    public void setData(IData contextData) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#put(java.lang.String,
     * java.lang.Object)
     */
    public void put(String key, Object value) {
        // Every put marks the data dirty, including one that overwrites a key with an equal value.
        this.mapData.put(key, value);
        setDirty(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#get(java.lang.String)
     */
    public Object get(String key) {
        return this.mapData.get(key);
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

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContextData#getMapData()
     */
    public Map<String, Object> getMapData() {
        // Returns the live map, so writes made through it change the data without setting the
        // dirty flag.
        return this.mapData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ai.ipu.server.frame.context.IContextData#setMapData(java.util.Map)
     */
    public void setMapData(Map<String, Object> mapData) {
        // Replaces the whole map by reference and marks the data dirty. null is accepted, and
        // after it later put and get calls throw NullPointerException.
        this.mapData = mapData;
        setDirty(true);
    }
}
