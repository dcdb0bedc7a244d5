/*
 * Default response handling for servlet requests: normalizing what a data service returns,
 * choosing a template engine by type name, and writing the final response. transfData fills in any
 * missing X_RESULTCODE, X_RESULTINFO and X_RECORDNUM so every map or list result carries a status.
 * doResponse then either streams an InputStream to the client as a file, or writes the text form
 * of the result, encrypted when the current data action is configured for it. The before and after
 * hooks do nothing here and are left for subclasses.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.engine.impl.BeetlTemplateEngine;
import com.ai.ipu.server.engine.impl.MustacheTemplateEngine;
import com.ai.ipu.server.engine.impl.VelocityTemplateEngine;
import com.ai.ipu.server.frame.handle.IServletHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;

import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * 默认Servlet处理, 业务方可以继承该类, 对部分接口进行实现
 */
public class DefaultServletHandler implements IServletHandler {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultServletHandler.class);
    /*---------------------返回数据格式字段名------------------------*/
    private static final String X_RECORDNUM = "X_RECORDNUM";
    private static final String X_RESULTCODE = "X_RESULTCODE";
    private static final String X_RESULTINFO = "X_RESULTINFO";
    private static final String SUCCESS_CODE = "0";

    /**
     * 转换数据服务返回对象
     *
     * @param obj 返回对象
     * @return 转换后对象
     */
    @Override
    public Object transfData(Object obj) throws Exception {
        // A null result is treated as an empty map, so it ends up with code 0, info NULL and a
        // record count of 0.
        if (obj == null) {
            obj = new DataMap();
        }
        if (obj instanceof IData) {
            IData data = (IData) obj;
            // A non-empty map counts as one record with info OK; values the service already set
            // are never overwritten.
            String msg = data.isEmpty() ? "NULL" : "OK";
            int count = data.isEmpty() ? 0 : 1;
            if (data.get(X_RESULTCODE) == null) {
                data.put(X_RESULTCODE, SUCCESS_CODE);
            }
            if (data.get(X_RESULTINFO) == null) {
                data.put(X_RESULTINFO, msg);
            }
            if (data.get(X_RECORDNUM) == null) {
                data.put(X_RECORDNUM, count);
            }
            obj = data;
        } else if (obj instanceof IDataset) {
            IDataset dataset = (IDataset) obj;
            // An empty list gets a blank first element to hold the status fields; that element
            // then counts, so an empty list reports X_RECORDNUM 1.
            if (0 == dataset.size()) {
                dataset.add(new DataMap());
            }
            // Status fields go only on the first element, and the record count is the list size,
            // e.g. three rows give X_RECORDNUM 3.
            IData data = (IData) dataset.get(0);
            if (data.get(X_RESULTCODE) == null) {
                data.put(X_RESULTCODE, SUCCESS_CODE);
            }
            if (data.get(X_RESULTINFO) == null) {
                data.put(X_RESULTINFO, "OK");
            }
            if (data.get(X_RECORDNUM) == null) {
                data.put(X_RECORDNUM, dataset.size());
            }
            obj = dataset;
        }
        // Objects that are neither IData nor IDataset, such as strings, are returned unchanged.
        return obj;
    }

    /**
     * 获取模板引擎, 业务方可根据这里的参数添加自己的模板引擎.
     *
     * @param engineType   模板类型
     * @param templateFile 模板文件
     * @return 模板引擎
     */
    @Override
    public ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception {
        ITemplateEngine templateEngine = null;
        // Type names are matched exactly and case-sensitively against these three strings; any
        // other type goes to MobileUtility.error and leaves templateEngine null.
        if ("mustable".equals(engineType)) {
            templateEngine = new MustacheTemplateEngine(templateFile);
        } else if ("beetl".equals(engineType)) {
            templateEngine = new BeetlTemplateEngine(templateFile);
        } else if ("velocity".equals(engineType)) {
            templateEngine = new VelocityTemplateEngine(templateFile);
        } else {
            MobileUtility.error("没有匹配的模板引擎");
        }

        return templateEngine;
    }

    /**
     * 处理请求, 由于方便不同系统的实际需求, 框架并不预设返回数据的定义.
     * 框架只实现了简单的以"X"开头属性及其对应的默认值的设定, 具体可以参考transfData方法的实现
     * 业务方可以根据transfData实现自己的处理流程
     */
    @Override
    public void doResponse(Object out) throws Exception {
        // 下载文件
        if (out instanceof InputStream) {
            InputStream in = (InputStream) out;

            ServletOutputStream stream = null;
            try {
                int length = 0;
                // Copies the stream in 1 KB chunks until read returns -1.
                byte[] buf = new byte[1024];
                stream = ServletManager.getResponse().getOutputStream();
                while ((length = in.read(buf)) != -1) {
                    stream.write(buf, 0, length);
                }
                stream.flush();
            } catch (Exception e) {
                // Any copy failure is passed to MobileUtility.error with a download-failed
                // message, and the finally block still runs.
                MobileUtility.error("下载文件失败!", e);
            } finally {
                // The input stream is always closed; the output stream only if it was obtained
                // before the failure.
                in.close();
                if (stream != null) {
                    stream.close();
                }
            }
        } else { // 页面或接口服务
            // Null output becomes an empty string, which, like any empty text, is sent as the
            // literal null and is never encrypted.
            String outstr = out == null ? "" : out.toString();
            HttpServletResponse response = ServletManager.getResponse();
            String dataAction = ServletManager.getDataAction();
            if (!StringUtil.isEmpty(outstr)) {
                // Encryption is decided per data action and applies only to non-empty text; the
                // plaintext is logged at debug before it is replaced.
                if (DataConfig.isEncrypt(dataAction)) {
                    log.debug(">>> doResponse plaintext: " + outstr);
                    outstr = ServletManager.getSecurityHandle().responseEncrypt(outstr);
                }
            } else {
                outstr = "null";
            }
            response.setHeader("content-type", "text/html; charset=" + ServletManager.encode);
            // Content-Length is the byte count in ServletManager.encode, taken after encryption so
            // it matches what is printed; a character count would differ for multi-byte text.
            response.setHeader("Content-Length", "" + outstr.getBytes(ServletManager.encode).length);

            log.debug(">>> doResponse outstr: " + outstr);
            response.getWriter().print(outstr);
            response.getWriter().flush();
        }

    }

    /**
     * 预处理，无默认实现
     *
     * @param action 接口方法
     * @param param  请求参数
     */
    @Override
    @NonJavaDoc
    public void beforeBizData(String action, IData param) throws Exception {
        // to do nothing
    }

    /**
     * 后处理，无默认实现
     */
    @Override
    @NonJavaDoc
    public void afterBizData(String action, IData param, Object obj) throws Exception {
        // to do nothing
    }

}
