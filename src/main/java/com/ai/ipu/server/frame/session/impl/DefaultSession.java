/*
 * Session record stored in the session cache, holding the latest access time in a DataMap, the
 * context serialized to a JSON string with fastjson, and the set of sub-application IDs opened in
 * the session. Because only the JSON is kept, getContextData builds a new DefaultJsonContextData
 * on every call, and changes to the returned object are not kept unless a new session entity is
 * stored.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.impl.DefaultJsonContextData;
import com.ai.ipu.server.frame.session.ISession;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashSet;
import java.util.Set;

/**
 * 默认会话对象
 */
public class DefaultSession implements ISession {
    private static final long serialVersionUID = -4788459076476826450L;

    protected IData session = new DataMap();

    protected String jsonContextData;

    protected Set<String> appIdSet;

    public DefaultSession(IContextData contextData, long updateTime) {
        // 缓存最新刷新时间
        session.put("LATEST_TIME", updateTime);

        // Only DefaultJsonContextData and its subclasses are accepted, since getContextData
        // deserializes into that type; other types go to IpuUtility.error.
        if (!(contextData instanceof DefaultJsonContextData)) {
            IpuUtility.error("IContextData上下文对象需要继承DefaultJsonContextData类");
        }
        // IgnoreNonFieldGetter skips getters that have no backing field, so only real fields are
        // written to the JSON.
        jsonContextData = JSON.toJSONString(contextData, SerializerFeature.IgnoreNonFieldGetter);
        appIdSet = new HashSet<>();
    }

    @Override
    public IContextData getContextData() {
        return JSON.toJavaObject(JSON.parseObject(jsonContextData), DefaultJsonContextData.class);
    }

    @Override
    public long getLatestTime() {
        return session.getLong("LATEST_TIME");
    }

    @Override
    public void setLatestTime(long updateTime) {
        session.put("LATEST_TIME", updateTime);

    }

    @Override
    public boolean addAppId(String appId) {
        // Returns false when the ID was already present, which createSubContextData uses to skip
        // rewriting the session.
        return appIdSet.add(appId);
    }

    @Override
    public Set<String> getAppIds() {
        return appIdSet;
    }
}
