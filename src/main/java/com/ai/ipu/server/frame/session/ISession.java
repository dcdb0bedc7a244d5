/*
 * Holds the state of one session in the session cache: its context data, the last access time in
 * milliseconds, and the set of sub-app ids created within it.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.server.frame.context.IContextData;

import java.io.Serializable;
import java.util.Set;

/**
 * 会话对象, 存放在会话缓存中
 */
public interface ISession extends Serializable {

    IContextData getContextData();

    /**
     * 最近访问时间, 毫秒
     */
    long getLatestTime();

    void setLatestTime(long updateTime);

    /**
     * 记录会话内创建的子应用, 新增时返回true
     */
    boolean addAppId(String appId);

    Set<String> getAppIds();
}
