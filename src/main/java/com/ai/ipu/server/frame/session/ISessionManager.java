/*
 * Creates, checks and destroys sessions, along with the context data of sub-apps derived from
 * them. verify throws for an invalid session and runs customVerify before its timeout check. The
 * tests show that a sub-app's id is the session id, an underscore and the APP_ID, e.g. abc and
 * app1 give abc_app1, and that an unknown session is refused with code -100.
 */
package com.ai.ipu.server.frame.session;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

/**
 * 会话管理
 */
public interface ISessionManager {

    /**
     * 创建会话, 返回会话ID
     */
    String createSession(IContextData contextData);

    void updateSession(IContextData contextData);

    /**
     * Takes no session id; ExampleBean.logout calls it without passing one.
     */
    void destorySession();

    /**
     * 校验会话, 不合法时报错
     */
    void verify(String sessionId, IData param) throws Exception;

    /**
     * verify中的自定义校验, 在超时判断之前执行
     */
    void customVerify(String sessionId, IData param, IContextData contextData) throws Exception;

    boolean checkSession(String sessionId) throws Exception;

    /**
     * 创建子应用ContextData, 返回其缓存ID
     */
    String createSubContextData(IContextData contextData) throws Exception;

    void updateSubContextData(IContextData contextData) throws Exception;

    void error(String error);

    String getSessionId();

    String getAppId();

    ICache getSessionCache() throws Exception;
}
