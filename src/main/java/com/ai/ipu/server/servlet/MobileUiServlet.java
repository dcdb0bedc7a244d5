/*
 * Handles page requests. The data parameter is URL-decoded when isEncode is "true" and decrypted
 * when a key is present. A missing action falls back to the configured index page. Cookies not
 * already present in the data are merged in, and the result is passed to ServletManager.render,
 * which writes the HTML. Failures go to the exception handler's pageError, and the thread locals
 * are cleared on every exit.
 */
package com.ai.ipu.server.servlet;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.EscapeUnescape;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileUiServlet extends HttpServlet {

	private static final long serialVersionUID = -266973962209891790L;
	private static final transient ILogger log = IpuLoggerFactory.createLogger(MobileUiServlet.class);

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ServletManager.setRequest(request);
		ServletManager.setResponse(response);

		String pageAction = request.getParameter("action");
		String data = request.getParameter("data");
		String key = request.getParameter("key");
		String is_context = request.getParameter("isContext");
		String isEncode = request.getParameter("isEncode");

		long startTime = System.currentTimeMillis();
		try {
			ServletManager.setPageAction(pageAction);

            //对数据进行解码
            if (data != null && !"{}".equals(data) && "true".equals(isEncode)) {
                // The charset comes from the "encode" setting, defaulting to UTF-8. An empty "{}"
                // payload is left untouched.
                data = URLDecoder.decode(data, MobileConfig.getValue("encode", "UTF-8"));
            }

            boolean isContext = false;
			if ("true".equals(is_context)) {
				isContext = true;
			}

			// Unlike the data servlet, decryption here depends only on whether a key was sent. It
			// runs after URL decoding, so encrypted payloads must be URL-encoded on top of
			// encryption.
			if (key != null) {
				data = ServletManager.getSecurityHandle().requestDecrypt(key, data);
			}

			if (pageAction == null) {
				// The fallback happens after setPageAction stored the raw, possibly null, action.
				// render stores the resolved action again.
				pageAction = MobileConfig.getValue("indexPage");
			}

            log.debug(">>> 进入MobileUiServlet post");
            log.debug(">>> pageAction: " + pageAction);
            log.debug(">>> data: " + data);
            log.debug(">>> isContext: " + isContext);

			IData pageData = null;
			if (data == null) {
				pageData = new DataMap();
			} else {
				pageData = new DataMap(data);
			}

			//获取cookie
			Cookie[] cookies = request.getCookies();
			if(cookies != null){
				for(Cookie cookie : cookies){
					String cookieName = cookie.getName();
					// Request data wins over cookies: with data {"a":"1"} and a cookie a=2,
					// pageData keeps a=1. Only cookie names absent from the data are added, with
					// their values unescaped.
					if(!pageData.containsKey(cookieName)){
						String cookieValue = EscapeUnescape.unescape(cookie.getValue());
						pageData.put(cookieName, cookieValue);
					}
				}	
			}
			
			// With isContext true, pageData itself becomes the template context. Otherwise it is
			// the parameter for the page's configured data action.
			ServletManager.render(pageAction, pageData, isContext);
		} catch (Exception e) {
            log.error("[[[[[" + pageAction + "]]]]]] pageAction error", e);
            try {
                IExceptionHandler eHandler = ServletManager.getExceptionHandler();
                // pageError's outcome is not checked here; whatever it writes to the response is
                // what the client sees. A failure inside it is only logged.
                eHandler.pageError(e, pageAction, data);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }

        } finally {
            // Cleared whether rendering succeeded or failed, so the next request on this pooled
            // thread starts with no request, response or action.
            ThreadLocalManager.removes();
		}
		
		double time = (System.currentTimeMillis() - startTime) / 1000.0;
        log.debug("mobile servlet invoke finish, use time: " + (time) + "s");
	}

}
