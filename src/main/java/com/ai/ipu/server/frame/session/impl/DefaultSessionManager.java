/*
 * Plugs an empty customVerify into AbstractSessionManager, so the inherited checks run unchanged.
 * A subclass that fills customVerify in gets its checks run before the timeout check.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.server.frame.context.IContextData;
import com.ailk.common.data.IData;

/**
 * 默认会话管理, 只做AbstractSessionManager中的通用校验; 业务方可在server-config.xml的sessionManager中
 * 指定自己的子类, 在customVerify中增加校验.
 */
public class DefaultSessionManager extends AbstractSessionManager {

    @Override
    public void customVerify(String sessionId, IData param, IContextData contextData) throws Exception {
        // 默认没有自定义校验
    }
}
