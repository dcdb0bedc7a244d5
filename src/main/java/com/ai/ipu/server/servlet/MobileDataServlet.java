/*
 * Handles data (non-page) requests. init reads the context-manager and session-manager class names
 * from configuration and registers them statically before any request is served. Each request
 * stores its request, response and action in ServletManager's per-thread state. It then decrypts
 * the data parameter when required, parses it into a DataMap and passes it to
 * ServletManager.getBizData. The result, or the exception handler's replacement for it, is written
 * by ServletManager.doResponse, and the finally block clears the thread locals so a pooled thread
 * does not carry them into its next request.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.context.impl.AbstractContextManager;
import com.ai.ipu.server.frame.context.impl.DefaultContextManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.frame.session.impl.DefaultSessionManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileDataServlet extends HttpServlet {

	private static final long serialVersionUID = 2702412158760664510L;
    private static final transient ILogger log = IpuLoggerFactory.createLogger(MobileDataServlet.class);

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
        try {
            // Without a configured value, each name falls back to the default manager class, so
            // the checks below guard against a configured value that comes back null or empty.
            String ctxClassName = MobileConfig.getValue("contextManager", DefaultContextManager.class.getName());
            String sesClassName = MobileConfig.getValue("sessionManager", DefaultSessionManager.class.getName());
            if (ctxClassName == null || "".equals(ctxClassName)) {
                MobileUtility.error("需要指定ContextManager类");
            }
            if (sesClassName == null || "".equals(sesClassName)) {
                MobileUtility.error("需要指定SessionManager类");
            }
            // 静态方式初始化上下文管理器和session管理器
            AbstractContextManager.initManageClass(ctxClassName);
            AbstractSessionManager.initManageClass(sesClassName);
        }
        catch (Exception e) {
            // Setup failures are logged and rethrown, so the servlet is not put in service.
            log.error(e.getMessage(), e);
            // Wrapping in ServletException makes the container fail initialization instead of
            // serving requests with unregistered managers.
            throw new ServletException(e);
        }
    }

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET is handled exactly like POST, so action, data and key may arrive in the query string
		// as well as the body.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// These go into ServletManager's thread locals so that code reached later through
		// ServletManager can read them back with getRequest and getResponse on this same thread.
		ServletManager.setRequest(request);
		ServletManager.setResponse(response);

		String dataAction = request.getParameter("action");
		String data = request.getParameter("data");
		String key = request.getParameter("key");

		long startTime = System.currentTimeMillis();
        Object result = null;
		try {
			ServletManager.setDataAction(dataAction);

			// In product mode every action is decrypted; otherwise only actions DataConfig marks
			// as encrypted. The key parameter comes from the same request.
			if ("true".equals(MobileConfig.getValue("productMode")) || DataConfig.isEncrypt(dataAction)) {
				data = ServletManager.getSecurityHandle().requestDecrypt(key, data);
			}

            log.debug(">>> 进入MobileDataServlet post");
            log.debug(">>> dataAction: " + dataAction);
            log.debug(">>> data: " + data);

			// Missing data becomes an empty map, so getBizData can still read SESSION_ID from it,
			// falling back to "".
			IData param = (data == null ? new DataMap() : new DataMap(data));
            result = ServletManager.getBizData(dataAction, param);
		} catch (Exception e) {
            // This catch covers decryption, parsing and business failures alike. Whatever
            // dataError returns becomes the result and is sent by the finally block as if it were
            // a normal result; if the handler itself throws, its message string is sent instead.
            log.error("[[[[[" + dataAction + "]]]]]] dataAction error", e);
            try {
            	result = ServletManager.getExceptionHandler().dataError(e, dataAction, data);
			} catch (Exception ex) {
				result = ex.getMessage();
				log.error(ex.getMessage(), ex);
			}

		} finally {
            try {
                // Runs on success and on failure, so the client always gets either the business
                // result or the handler's error result.
                ServletManager.doResponse(result);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Reached when writing the result fails. The plain error text is written directly,
                // bypassing the servlet handler.
                String outError = "返回信息加密异常：" + e.getMessage();
                response.setHeader("content-type", "text/html; charset=" + ServletManager.encode);
                // Content-Length counts encoded bytes, not characters. In UTF-8 the nine-character
                // prefix alone is 27 bytes, three per character, so using String.length would
                // truncate the body.
                response.setHeader("Content-Length", "" + outError.getBytes(ServletManager.encode).length);
                log.debug(">>> doResponse outstr: " + outError);
                response.getWriter().print(outError);
                response.getWriter().flush();
            } finally {
                // Nested so the thread locals are cleared even if writing the fallback error text
                // throws.
                ThreadLocalManager.removes();
            }
		}
		
		// Elapsed milliseconds become seconds, for example 1500 ms is logged as 1.5s. Nothing is
		// logged when an exception escapes the finally block.
		double time = (System.currentTimeMillis() - startTime) / 1000.0;
        log.debug("mobiledata servlet invoke finish, use time: " + (time) + "s");

    }

}
