/*
 * Static hub shared by both servlets. It holds the current request, response, page action and data
 * action in per-thread ThreadLocals, which callers must set on the thread before reading them. It
 * lazily creates the exception, servlet and security handlers from configuration, one instance
 * each shared by all threads. render builds a template context from the global visible settings
 * plus either business data or supplied data, then binds it to a template engine. getBizData
 * verifies the session, then runs transfBizData, invokeBizData and invokeLocal in that order. It
 * commits or rolls back through the context manager, writes dirty context data back to the session
 * and destroys the context manager.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.AdapterConfig;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.frame.bean.BeanManager;
import com.ai.ipu.server.frame.context.IContext;
import com.ai.ipu.server.frame.context.IContextData;
import com.ai.ipu.server.frame.context.IContextManager;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.frame.handle.ISecurityHandler;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultExceptionHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultSecurityHandler;
import com.ai.ipu.server.frame.handle.impl.DefaultServletHandler;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletManager {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(ServletManager.class);

    /**
     * These ThreadLocals are obtained by name from ThreadLocalManager, whose removes call ends
     * each servlet request. Values set here are visible only on the setting thread.
     */
    private static ThreadLocal<HttpServletRequest> requestThreadLocal = ThreadLocalManager.getThreadLocal("requestThreadLocal", HttpServletRequest.class);
    private static ThreadLocal<HttpServletResponse> responseThreadLocal = ThreadLocalManager.getThreadLocal("responseThreadLocal", HttpServletResponse.class);
    private static ThreadLocal<String> pageThreadLocal = ThreadLocalManager.getThreadLocal("pageThreadLocal", String.class);
    private static ThreadLocal<String> dataThreadLocal = ThreadLocalManager.getThreadLocal("dataThreadLocal", String.class);

    /**
     * Response charset, used by render's content type and the data servlet's fallback error
     * output.
     */
    public static final String encode;

    /**
     * Volatile because the getters below use double-checked locking; a thread reading without the
     * lock must see a fully assigned handler.
     */
    private static volatile IExceptionHandler exceptionHandler = null;
    private static volatile IServletHandler servletHandler = null;
    private static volatile ISecurityHandler securityHandle = null;
    /**
     * Cached after the first successful lookup in getWebResourcePath and never reset.
     */
    private static String webResourcePath = null;

    static {
        String _encode = null;
        // A configuration read failure is logged rather than thrown, so the class still loads and
        // encode falls back to UTF-8.
        try {
            _encode = MobileConfig.getValue("encode");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        encode = (_encode == null ? "UTF-8" : _encode);
    }

    public static void setRequest(HttpServletRequest request) {
        requestThreadLocal.set(request);
    }

    public static HttpServletRequest getRequest() {
        return requestThreadLocal.get();
    }

    public static void setResponse(HttpServletResponse response) {
        responseThreadLocal.set(response);
    }

    public static HttpServletResponse getResponse() {
        return responseThreadLocal.get();
    }

    public static void setPageAction(String pageAction) {
        pageThreadLocal.set(pageAction);
    }

    public static String getPageAction() {
        return pageThreadLocal.get();
    }

    public static void setDataAction(String dataAction) {
        dataThreadLocal.set(dataAction);
    }

    public static String getDataAction() {
        return dataThreadLocal.get();
    }

    public static IContext<?> getContext() throws Exception {
        return AbstractContextManager.getInstance().getContext();
    }

    public static void openPage(String pageAction) throws Exception {
        // With null pageData and isContext false, the page's data action, if any, receives an
        // empty DataMap.
        render(pageAction, null, false);
    }

    public static void openPage(String pageAction, String data) throws Exception {
        // The data string is parsed into a DataMap and used as the parameter for the page's data
        // action.
        render(pageAction, new DataMap(data), false);
    }

    public static void openTemplate(String pageAction, String context) throws Exception {
        // The context string is parsed and used directly as the template context; no data action
        // is called.
        render(pageAction, new DataMap(context), true);
    }

    public static void render(String pageAction, IData pageData, boolean isContext) throws Exception {
        ServletManager.setPageAction(pageAction);

        Map pageContext = new HashMap();

        // 全局数据加入上下文
        Map global = MobileConfig.getVisible();
        if (global != null) {
            // isApp is set to false on the global map, which templates then see under the "Mobile"
            // key.
            global.put("isApp", false);
            pageContext.put("Mobile", global);
        }
        // 获取模板渲染引擎
        String templateFile = PageConfig.getTemplate(pageAction);
        // The engine type defaults to "mustable" and, together with the page's template file,
        // selects the engine through the servlet handler.
        String engineType = MobileConfig.getValue("engine", "mustable");
        ITemplateEngine template = getServletHandler().getTemplateEngine(engineType, templateFile);

        // 获取业务数据
        if (!isContext) {
            String dataAction = PageConfig.getData(pageAction);
            // A page with no configured data action, or an empty one, renders with only the global
            // data and the action.
            if (dataAction != null && !"".equals(dataAction)) {
                IData param = (pageData == null ? new DataMap() : pageData);
                // The business result must be a Map, otherwise the cast throws. Because it is
                // merged after "Mobile", a result key named "Mobile" replaces the global map.
                Map datas = (Map) ServletManager.getBizData(dataAction, param);
                if (datas != null) {
                    pageContext.putAll(datas);
                }
            }
        } else {
            if (pageData != null) {
                pageContext.putAll(pageData);
            }
        }
        //pageAction加入上下文
        pageContext.put("action", pageAction);

        // 页面渲染模板, 按配置的编码输出
        getResponse().setContentType("text/html; charset=" + encode);
        template.bind(getResponse().getWriter(), pageContext);
    }

    /**
     * 获取业务数据 <br>
     * 参数 <br>
     * dataAction 接口名 <br>
     * param 接口参数
     *
     * @return 返回结果信息
     * @throws Exception 异常
     */
    public static Object getBizData(String dataAction, IData param) throws Exception {
        IContextManager contextManager = null;
        Object result = null;

        try {
            // Set again because invokeBizData looks up adapters by getDataAction(). When render
            // calls in, this replaces any earlier data action on the thread.
            ServletManager.setDataAction(dataAction);

            //客户端上传SESSION_ID，校验Session
            ISessionManager sessionManager = AbstractSessionManager.getInstance();
            String sessionId = param.getString("SESSION_ID", "");
            // Verification comes before the context manager is fetched, so if it throws there is
            // nothing to roll back or destroy, though the finally block still inspects the
            // context.
            sessionManager.verify(sessionId, param);

            //数据事务开启关闭
            contextManager = AbstractContextManager.getInstance();
            result = ServletManager.transfBizData(dataAction, param);
            // Commit happens only after the before hook, invocation, after hook and transform all
            // succeed. Any exception rolls back and is rethrown to the servlet's catch.
            contextManager.commit();

        } catch (Exception e) {
            if (contextManager != null) {
                contextManager.rollback();
            }
            throw e;
        } finally {
            // Runs on success and failure alike: dirty context data is saved to the whole session
            // when there is no app id, otherwise as sub-context data.
            try {
                // 最后更新session中的context对象
                IContext<IContextData> context = AbstractContextManager.getInstance().getContext();
                IContextData contextData = context.getContextData();
                if (contextData != null && contextData.isDirty()) {
                    ISessionManager sessionManager = AbstractSessionManager.getInstance();
                    if (sessionManager.getAppId() == null) {
                        AbstractSessionManager.getInstance().updateSession(contextData);
                    } else {
                        AbstractSessionManager.getInstance().updateSubContextData(contextData);
                    }
                }
            } finally {
                // In an inner finally so the context manager is destroyed even if the session
                // update throws.
                if (contextManager != null) {
                    contextManager.destroy();
                }
            }
        }
        // Only reached on success, since failures are rethrown above.
        log.debug("[" + dataAction + "]接口参数:" + param);
        log.debug("[" + dataAction + "]接口结果:" + result);
        return result;
    }


    /**
     * 业务接口调用，数据加工
     */
    private static Object transfBizData(String action, IData param) throws Exception {
        // The before hook sees the parameters, and the after hook sees the raw result. The value
        // returned by transfData is what render and doResponse receive.
        getServletHandler().beforeBizData(action, param);

        Object obj = invokeBizData(action, param);

        getServletHandler().afterBizData(action, param, obj);

        obj = getServletHandler().transfData(obj);

        return obj;
    }

    /**
     * 执行逻辑接口
     */
    private static Object invokeBizData(String dataAction, IData param) throws Exception {

        // When an adapter is configured for the action and its switch is off, its configured
        // default is returned as a DataMap and no business class is called.
        if (AdapterConfig.isExist(getDataAction()) && !AdapterConfig.isSwitch(getDataAction())) {
            return new DataMap(AdapterConfig.getDefault(getDataAction()));

        }

        String className = DataConfig.getClass(dataAction);
        String methodName = DataConfig.getMethod(dataAction);
        // Both the class and the method must be configured for the action.
        if (className == null || methodName == null) {
            MobileUtility.error(dataAction + "数据接口配置异常");
        }
        log.debug("[" + dataAction + "]调用接口类:" + className + "." + methodName);

        return invokeLocal(className, methodName, param);
    }

    /**
     * 本地调用接口
     */
    public static Object invokeLocal(String className, String methodName, IData param) throws Exception {
        Class clazz = Class.forName(className);
        // The bean comes from BeanManager.createBean, and the target method must take exactly one
        // IData parameter, because the lookup uses that signature.
        return ReflectUtil.invokeMethod(clazz, BeanManager.createBean(clazz), methodName, new Object[]{param}, new Class[]{IData.class});
    }

    /**
     * 数据响应
     */
    public static void doResponse(Object out) throws Exception {
        getServletHandler().doResponse(out);
    }

    public static IExceptionHandler getExceptionHandler() throws Exception {
        // Double-checked: the unlocked check avoids locking once the handler exists, and the
        // second check inside the lock stops two threads from both creating one. With no
        // "exceptionHandler" setting the default is used; otherwise the named class is
        // instantiated and cast, so it must implement IExceptionHandler.
        if (exceptionHandler == null) {
            synchronized (ServletManager.class) {
                String exceptionHandlerValue = MobileConfig.getValue("exceptionHandler");
                if (exceptionHandler == null) {
                    if (exceptionHandlerValue == null) {
                        exceptionHandler = new DefaultExceptionHandler();
                    } else {
                        exceptionHandler = (IExceptionHandler) ReflectUtil.newInstance(exceptionHandlerValue);
                    }
                }
            }
        }
        return exceptionHandler;
    }

    public static IServletHandler getServletHandler() throws Exception {
        // Same lazy pattern as the exception handler, keyed by "servletHandler".
        if (servletHandler == null) {
            synchronized (ServletManager.class) {
                String servletHandlerValue = MobileConfig.getValue("servletHandler");
                if (servletHandler == null) {
                    if (servletHandlerValue == null) {
                        servletHandler = new DefaultServletHandler();
                    } else {
                        servletHandler = (IServletHandler) ReflectUtil.newInstance(servletHandlerValue);
                    }
                }
            }
        }
        return servletHandler;
    }

    public static ISecurityHandler getSecurityHandle() throws Exception {
        if (securityHandle == null) {
            synchronized (ServletManager.class) {
                // Here configuration is read only inside the second check, after the lock is held.
                if (securityHandle == null) {
                    String securityHandlerValue = MobileConfig.getValue("securityHandler");
                    if (securityHandlerValue == null) {
                        securityHandle = new DefaultSecurityHandler();
                    } else {
                        securityHandle = (ISecurityHandler) ReflectUtil.newInstance(securityHandlerValue);
                    }
                }
            }
        }
        return securityHandle;
    }

    public static String getWebResourcePath() throws MalformedURLException {
        if (webResourcePath == null) {
            HttpServletRequest request = ServletManager.getRequest();
            // A missing request is not cached: if error returns, "" is returned, so a later call
            // on a thread with a request can still resolve the path.
            if (request == null) {
                IpuUtility.error("请求对象为空");
                return "";
            }
            // The path is resolved from the servlet context root of the first request that reaches
            // here, decoded from its URL, then reused for all threads.
            webResourcePath = URI.create(request.getSession().getServletContext().getResource("/").toString()).getPath();
        }
        return webResourcePath;
    }

}
