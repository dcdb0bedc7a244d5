/*
 * Base class that gives beans one-line access to the state of the current call. Each helper
 * forwards to a static getter on ServletManager, so results depend on what ServletManager holds
 * when the bean runs. Errors pass straight up to the caller.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.servlet.ServletManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 抽象Bean，异常错误统一抛到上层，由上层捕获
 * 
 */

public abstract class AbstractBean {
    /**
     * One logger is shared by every subclass instance, and it is tagged with AbstractBean rather
     * than the subclass.
     */
    private static final transient ILogger log = IpuLoggerFactory.createLogger(AbstractBean.class);

    /**
     * 打印DEBUG信息
     * 
     * @param message
     */
    protected void debug(Object message) {
        // String.valueOf turns a null message into the text "null" instead of failing.
        log.debug(String.valueOf(message));
    }

    /**
     * 获取HttpServletRequest
     * 
     * @return
     */
    protected HttpServletRequest getRequest() {
        return ServletManager.getRequest();
    }

    /**
     * 获取HttpServletResponse
     * 
     * @return
     */
    protected HttpServletResponse getResponse() {
        return ServletManager.getResponse();
    }

    /**
     * 获取页面action
     * 
     * @return
     */
    protected String getPageAction() {
        return ServletManager.getPageAction();
    }

    /**
     * 获取数据action
     * 
     * @return
     */
    protected String getDataAction() {
        return ServletManager.getDataAction();
    }

    /**
     * 获取当前会话上下文
     * 
     * @return
     * @throws Exception
     */
    protected IContext<?> getContext() throws Exception {
        return ServletManager.getContext();
    }

    /**
     * 获取当前会话上下文数据
     * 
     * @return
     * @throws Exception
     */
    protected IContextData getContextData() throws Exception {
        // Because of erasure, this unchecked cast cannot fail at runtime. A null context throws
        // NullPointerException on the next line, and data that is not an IContextData throws
        // ClassCastException on return.
        IContext<IContextData> context = (IContext<IContextData>) getContext();
        return context.getContextData();
    }
}
