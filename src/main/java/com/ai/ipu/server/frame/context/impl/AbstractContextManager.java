/*
 * Keeps one IContext per thread and creates it lazily from session state. getContext reads the
 * session id and app id through the session manager, fetches the matching context data from the
 * session cache and wraps it in a Context. commit, rollback and destroy then act on that thread's
 * Context, and only write a debug log when the thread has none. The manager itself is a single
 * instance built by reflection from a class name registered through initManageClass.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;

/**
 * 会话管理抽象类
 * 
 */
public abstract class AbstractContextManager implements IContextManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(AbstractContextManager.class);

    /**
     * Holds a separate Context for each thread.
     */
    protected ThreadLocal<IContext> contextThreadLocal = ThreadLocalManager.getThreadLocal("contextThreadLocal",
            IContext.class);

    private static volatile IContextManager manager;
    private static String contextManagerClass;

    /**
     * On the first call only, builds the instance by reflection from the name stored by
     * initManageClass; after that the same instance is returned and is never replaced.
     */
    public static IContextManager getInstance() throws Exception {
        // Double checked on a volatile field, so only one instance is created and published.
        if (manager == null) {
            synchronized (AbstractContextManager.class) {
                if (manager == null) {
                    manager = (IContextManager) ReflectUtil.newInstance(
                            contextManagerClass, null, null);
                }
            }
        }
        return manager;
    }

    /**
     * Only the first non-null name is kept; later calls, including ones naming another class, are
     * ignored.
     */
    public static void initManageClass(String className) {
        if (contextManagerClass == null) {
            contextManagerClass = className;
        }
    }

    /**
     * 创建上下文
     * 
     */
    public IContext createContext(
            IContextData contextData) {
        // Subclasses can override this to supply their own IContext type, since getContext uses it
        // for every new context.
        return new Context(contextData);
    }

    /**
     * 获取当前线程的Context对象
     * 
     */
    public IContext<IContextData> getContext() {
        IContext<IContextData> context = contextThreadLocal.get();
        // A context already built for this thread is reused without touching the session cache.
        if (context == null) {
            try {
                ICache cache = AbstractSessionManager.getInstance()
                        .getSessionCache();

                IContextData contextData = null;
                String sessionId = AbstractSessionManager.getInstance()
                        .getSessionId();
                String appId = AbstractSessionManager.getInstance().getAppId();

                ISession session = null;
                if (!StringUtil.isEmpty(sessionId)) {
                    session = (ISession) cache.get(sessionId);
                }

                // With a live session and no app id, the session's own data is used. When both ids
                // are present, the sub-context entry keyed sessionId_appId is read whether or not
                // the session was found; for example, s1 and app9 give s1_app9. Otherwise
                // contextData stays null and the Context is still created with null data.
                if (session != null && StringUtil.isEmpty(appId)) {
                    contextData = session.getContextData();
                } else if (!StringUtil.isEmpty(sessionId) && !StringUtil.isEmpty(appId)) {
                    String subContextId = sessionId + "_" + appId;
                    contextData = (IContextData) cache.get(subContextId);
                }

                context = createContext(contextData);
                // Caching the new Context here makes later calls on this thread, including commit
                // and rollback, act on the same connections.
                contextThreadLocal.set(context);
            } catch (Exception e) {
                // On failure nothing is stored in the thread-local, so the next call tries the
                // lookup again.
                MobileUtility.error(e);// 获取会话失败，返回失败信息
            }
        }
        return context;
    }

    /**
     * 提交本地线程所有数据库的连接,如根本无连接不提交
     * 
     * @throws Exception
     * 
     */
    public final void commit() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());

        if (null != contextThreadLocal.get()) {
            log.debug("commit database Context[" + threadId + "] successed");
            IContext context = contextThreadLocal.get();
            // Delegates to Context.commit, which ends every connection the thread opened.
            context.commit();
        } else {
            log.debug("context[" + threadId + "] is null when commit database");
        }
    }

    /**
     * 回滚本地本程所有数据库连接,如果根本无连接不回滚
     * 
     * @throws Exception
     */
    public final void rollback() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());
        if (null != contextThreadLocal.get()) {
            log.debug("rollback database Context[" + threadId + "] ...");
            IContext context = contextThreadLocal.get();
            context.rollback();
        } else {
            log.debug("context[" + threadId + "] is null when rollback database");
        }
    }

    /**
     * 回收所有会话
     * 
     * @throws Exception
     */
    public final void destroy() throws Exception {
        String threadId = String.valueOf(Thread.currentThread().getId());
        if (null != contextThreadLocal.get()) {
            log.debug("destroy database Context[" + threadId + "] ...");
            IContext context = contextThreadLocal.get();
            context.destroy();
            context = null;
        } else {
            log.debug("context[" + threadId + "] is null when destroy database");
        }
    }

}
