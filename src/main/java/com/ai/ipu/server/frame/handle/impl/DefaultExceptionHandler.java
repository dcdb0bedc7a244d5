/*
 * Turns exceptions raised while serving page and data requests into responses. Page errors write
 * the message of the deepest cause straight to the client through ServletManager. Data errors
 * either build a result record whose X_RESULTCODE and X_RESULTINFO hold a code and that deepest
 * message, or, when DataConfig names an error method for the data action, call that method on the
 * action's class and return its text.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.config.DataConfig;
import com.ai.ipu.server.frame.handle.IExceptionHandler;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileServerException;
import com.ai.ipu.server.util.MobileUtility;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.lang.reflect.InvocationTargetException;

/**
 * 默认异常处理, 业务方可以继承该类, 对部分异常进行处理
 */
public class DefaultExceptionHandler implements IExceptionHandler {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(DefaultExceptionHandler.class);

    /**
     * 页面服务异常处理
     *
     * @param e          异常
     * @param pageAction 页面服务
     * @param data       请求数据
     */
    @Override
    public void pageError(Exception e, String pageAction, String data) throws Exception {
        String errInfo = MobileUtility.getBottomException(e).getMessage();
        try {
            ServletManager.doResponse(errInfo);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }

    /**
     * 数据服务异常处理
     *
     * @param e          异常
     * @param dataAction 数据服务
     * @param data       请求数据
     */
    @Override
    public String dataError(Exception e, String dataAction, String data) throws Exception {

        // 调用指定的方法处理异常
        String errorMethod = DataConfig.getErrorMethod(dataAction);
        // With no configured error method the result always reports zero records; the code comes
        // from a MobileServerException when there is one, otherwise -1.
        if (errorMethod == null) {
            IData outResult = new DataMap();
            outResult.put("X_RECORDNUM", "0");
            if (MobileServerException.class.isInstance(e)) {
                outResult.put("X_RESULTCODE", ((MobileServerException) e).getCode());
                outResult.put("X_RESULTINFO", MobileUtility.getBottomException(e).getMessage());
            } else if (InvocationTargetException.class.isInstance(e)) {
                Throwable throwable = ((InvocationTargetException) e).getTargetException();
                if (MobileServerException.class.isInstance(throwable)) {
                    outResult.put("X_RESULTCODE", ((MobileServerException) throwable).getCode());
                    outResult.put("X_RESULTINFO", MobileUtility.getBottomException(throwable).getMessage());
                } else {
                    outResult.put("X_RESULTCODE", "-1");
                    outResult.put("X_RESULTINFO", MobileUtility.getBottomException(throwable).getMessage());
                }
            } else {
                outResult.put("X_RESULTCODE", "-1");
                outResult.put("X_RESULTINFO", MobileUtility.getBottomException(e).getMessage());
            }
            return outResult.toString();
        } else {
            String className = DataConfig.getClass(dataAction);
            // Null request data becomes an empty DataMap, so the error method always receives a
            // parameter object.
            IData param = data == null ? new DataMap() : new DataMap(data);
            Object obj = ServletManager.invokeLocal(className, errorMethod, param);
            // A null result from the error method is sent as the literal text null.
            return obj == null ? "null" : obj.toString();
        }

    }

}
