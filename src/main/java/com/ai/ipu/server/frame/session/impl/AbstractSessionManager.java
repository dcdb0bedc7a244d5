/*
 * Manages login sessions kept in the cache named SSN_CACHE under a session ID, plus
 * sub-application context data kept under keys of the form sessionId_appId. The current session ID
 * and app ID travel with the request thread in ThreadLocals: verify sets them early in a request,
 * and createSession, updateSession, destorySession and the sub-context methods read them later.
 * verify also enforces the idle timeout, comparing each session's latest access time with the
 * sessionTimeout setting and refreshing it when the check passes. A concrete manager class is
 * registered by name and created by reflection as one shared instance.
 */
package com.ai.ipu.server.frame.session.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.session.ISession;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;

/**
 * 会话管理抽象类
 */
public abstract class AbstractSessionManager implements ISessionManager {

    /*-------------------------常量定义-----------------------------*/
    protected static final String SSN_CACHE = "SSN_CACHE";
    // 错误码
    protected static final String SESSION_ERROR_CODE = "-100";

    private static final transient ILogger log = IpuLoggerFactory.createLogger(AbstractSessionManager.class);

    /**
     * Per-thread session ID, set by verify and createSession and read by every method that locates
     * the current session.
     */
    protected ThreadLocal<String> sessionIdThreadLocal = ThreadLocalManager.getThreadLocal("sessionIdThreadLocal", String.class);

    /**
     * Per-thread sub-application ID; only verify sets it, and only when the request carries a
     * non-empty APP_ID.
     */
    protected ThreadLocal<String> appIdThreadLocal = ThreadLocalManager.getThreadLocal("appIdThreadLocal", String.class);

    private static volatile ISessionManager manager;

    private static String sessionManagerClass;

    /**
     * In seconds; verify multiplies it by 1000, so the default idle limit is 30 minutes.
     */
    private static final String DEFAULT_SESSION_TIMEOUT = "1800";

    private static final int SESSION_ID_RANDOM_LENGTH = 32;

    /**
     * Returns the shared manager, creating it on first use from the class name registered through
     * initManageClass.
     */
    public static ISessionManager getInstance() throws Exception {

        if (manager == null) {
            synchronized (AbstractSessionManager.class) {
                if (manager == null) {
                    manager = (ISessionManager) ReflectUtil.newInstance(sessionManagerClass, null, null);
                }
            }
        }

        return manager;
    }

    /**
     * Keeps the first non-null class name; later calls have no effect.
     */
    public static void initManageClass(String className) {
        if (sessionManagerClass == null) {
            sessionManagerClass = className;
        }
    }

    /**
     * 产生一个SESSION,sessionid格式:前32位为随机数+系统时间毫秒
     *
     * @return sessionid
     */
    @Override
    public String createSession(IContextData contextData) {
        // The ID is 32 random decimal digits followed by the current epoch milliseconds, currently
        // 13 digits, giving 45 characters.
        String sessionId = getRandomNumber(SESSION_ID_RANDOM_LENGTH) + String.valueOf(System.currentTimeMillis());

        // 根据sessionid把SessionInfo对象放到session的缓存里面
        try {
            ICache cache = getSessionCache();
            // Without the cache the ID is still returned but nothing is stored, so a later verify
            // with it finds no session.
            if (null == cache) {
                MobileUtility.error("SSN_CACHE not found!");
                return sessionId;
            }
            ISession element = createSessionEntity(contextData);
            cache.put(sessionId, element);
            ThreadLocalManager.remove("contextThreadLocal");
            setSessionId(sessionId); // 设置session线程缓存
        } catch (Exception e) {
            // Failures go to MobileUtility.error; the ID is still returned if that call does not
            // throw.
            MobileUtility.error(e);
        }

        log.debug("Create Session [" + sessionId + "]");
        return sessionId;
    }

    /**
     * Subclasses can override this to store another ISession type; the default records the context
     * and the current time as the latest access time.
     */
    protected ISession createSessionEntity(IContextData contextData) {
        return new DefaultSession(contextData, System.currentTimeMillis());
    }

    /**
     * 每次发服务时，更新缓存时间
     */
    @Override
    public void updateSession(IContextData contextData) {
        // 根据sessionid把SessionInfo对象放到session的缓存里面
        try {
            ICache cache = getSessionCache();
            String sessionId = getSessionId();
            Object element = cache.get(sessionId);

            // A missing entry is only logged; a new entity is written anyway, which resets the
            // latest time to now. The app IDs of the cached entity are carried over, so
            // destorySession still removes their sub-contexts.
            if (element == null) {
                log.debug("No Cached Element[" + sessionId + "]!");
            }

            contextData.setDirty(false);
            ISession session = createSessionEntity(contextData);
            if (element != null) {
                for (String appId : ((ISession) element).getAppIds()) {
                    session.addAppId(appId);
                }
            }
            cache.put(sessionId, session);
            log.debug("Session Update [" + sessionId + "]!");
        } catch (Exception e) {
            MobileUtility.error(e);
        }
    }

    /**
     * 销毁指定session缓存
     */
    @Override
    public void destorySession() {
        try {
            ICache cache = getSessionCache();
            String sessionId = getSessionId();
            Object element = cache.get(sessionId);
            // When the session is absent nothing is removed, and its sub-context keys are not
            // cleaned up either.
            if (element == null) {
                log.debug("No Cached Element[" + sessionId + "]!");
                return;
            }
            cache.remove(sessionId);
            log.debug("Session Logout [" + sessionId + "]!");

            // 移除子ContextData
            ISession session = (ISession) element;
            Set<String> appIdSet = session.getAppIds();
            Iterator<String> it = appIdSet.iterator();
            while (it.hasNext()) {
                String subContextId = sessionId + "_" + it.next();
                cache.remove(subContextId);
            }
        } catch (Exception e) {
            MobileUtility.error(e);
        }
    }

    /**
     * 校验会话合法性
     *
     * @param sessionId sessionId
     * @param param     参数
     */
    @Override
    public void verify(String sessionId, IData param) throws Exception {
        // Both IDs are bound to the thread before any check, so they are set even for actions that
        // skip verification or fail it.
        setSessionId(sessionId);

        if (!StringUtil.isEmpty(param.getString("APP_ID"))) {
            appIdThreadLocal.set(param.getString("APP_ID"));
        }

        // Actions not marked for verification in DataConfig stop here with no cache lookup.
        if (!DataConfig.isVerify(ServletManager.getDataAction())) {
            return;
        }
        if (StringUtil.isEmpty(sessionId)) {
            log.debug("the sessionId is null");
            // error reports through MobileUtility.error with code -100; the return after it covers
            // the case where that call does not throw.
            error("会话ID为空,请联系管理员");
            return;
        }
        ICache cache = getSessionCache();
        if (null == cache) {
            error("SSN_CACHE not found!");
            return;
        }
        ISession session = (ISession) cache.get(sessionId);
        if (session == null) {
            error("会话对象为空,请重新登录");
            return;
        }

        IContextData contextData;
        // 子应用ID为空使用默认的contextData
        if (!StringUtil.isEmpty(param.getString("APP_ID"))) {
            String subContextId = getSessionId() + "_" + getAppId();
            contextData = (IContextData) cache.get(subContextId);
        } else {
            contextData = session.getContextData();
        }

        // Hook for subclasses to add checks against the resolved context; it runs before the
        // timeout check.
        customVerify(sessionId, param, contextData);

        // 判断是否超时
        long cacheUpdateTime = session.getLatestTime();
        long sysTime = System.currentTimeMillis();
        // With sessionTimeout 1800 the limit is 1,800,000 ms, so a session last touched 30 minutes
        // or more ago is removed and rejected.
        long sessionTimeout = Long.parseLong(MobileConfig.getValue("sessionTimeout",
            DEFAULT_SESSION_TIMEOUT)) * 1000L;
        if (sysTime - cacheUpdateTime >= sessionTimeout) {
            cache.remove(sessionId);
            error("登陆超时,请重新登录");
        } else {
            log.debug("Update Cached Session [" + sessionId + "] the system time is [" + sysTime + "]");
            // A passing check slides the window: the latest time becomes now and the session is
            // written back to the cache.
            session.setLatestTime(sysTime);
            cache.put(sessionId, session);
        }
    }

    /**
     * 校验该会话是否存在
     *
     * @param sessionId sessionId
     * @return boolean boolean
     */
    @Override
    public boolean checkSession(String sessionId) throws Exception {
        ICache cache = getSessionCache();
        Object element = cache.get(sessionId);
        return element != null;
    }

    /**
     * 创建子应用ContextData
     *
     * @return 子应用ContextData的缓存ID
     */
    @Override
    public String createSubContextData(IContextData contextData) throws Exception {
        // Depends on verify having set both thread IDs for this request.
        String sessionId = getSessionId();
        // 子应用第一次执行服务,创建新的子ContextData缓存ID
        String appId = getAppId();
        String subContextId = sessionId + "_" + appId;

        ICache cache = getSessionCache();
        if (null == cache) {
            MobileUtility.error("SSN_CACHE not found!");
            return subContextId;
        }
        cache.put(subContextId, contextData);
        ThreadLocalManager.remove("contextThreadLocal");
        // 在SessionInfo中新增appId
        ISession session = (ISession) cache.get(sessionId);
        // The app ID is recorded in the session so destorySession can find and remove this
        // sub-context; the session is rewritten only when the ID is new.
        boolean isNewAppId = session.addAppId(appId);
        // 如果新增appId则更新SessionInfo缓存
        if (isNewAppId) {
            cache.put(sessionId, session);
        } else {
            log.debug("Session对象已存在" + appId);
        }
        return subContextId;
    }

    /**
     * 更新子应用ContextData
     */
    @Override
    public void updateSubContextData(IContextData contextData) throws Exception {

        // Writes the context back under the same key even when nothing was cached there before.
        String subContextId = getSessionId() + "_" + getAppId();
        ICache cache = getSessionCache();
        Object oldContextData = cache.get(subContextId);
        if (oldContextData == null) {
            log.debug("No Cached Sub ContextData[" + subContextId + "]!");
        }
        contextData.setDirty(false);
        cache.put(subContextId, contextData);
    }


    @Override
    public void error(String error) {
        // All session failures are reported with code -100.
        MobileUtility.error(error, SESSION_ERROR_CODE);
    }

    @Override
    public String getSessionId() {
        return sessionIdThreadLocal.get();
    }

    public void setSessionId(String sessionId) {
        sessionIdThreadLocal.set(sessionId);
    }

    @Override
    public String getAppId() {
        return appIdThreadLocal.get();
    }

    @Override
    public ICache getSessionCache() throws Exception {
        // A missing cache is reported through MobileUtility.error and null is still returned,
        // which is why callers check for null.
        ICache cache = CacheFactory.getCache(SSN_CACHE);
        if (null == cache) {
            MobileUtility.error("SSN_CACHE not found!");
        }
        return cache;
    }

    private static final String[] NUM = {"0", "1", "2", "3", "4", "5", "6",
            "7", "8", "9"};
    private static final int NUMBER_TEN = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds len digits, each drawn from 0 to 9 by SecureRandom, so leading zeros are kept; len 0
     * gives an empty string.
     */
    public static String getRandomNumber(int len) {
        String randomCode = "";
        for (int i = 0; i < len; i++) {
            int number = RANDOM.nextInt(NUMBER_TEN);
            randomCode += NUM[number];
        }
        return randomCode;
    }
}
