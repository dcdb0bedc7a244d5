/*
 * Keeps one context per thread: it hands the context to beans during a request and, at the end,
 * commits or rolls back and destroys it.
 */
package com.ai.ipu.server.frame.context;

/**
 * 上下文管理: 每个线程一个上下文, 请求结束时提交或回滚并回收
 */
public interface IContextManager {

    /**
     * 获取当前线程的上下文, 没有时按当前会话创建
     */
    IContext<IContextData> getContext();

    IContext createContext(IContextData contextData);

    void commit() throws Exception;

    void rollback() throws Exception;

    void destroy() throws Exception;
}
