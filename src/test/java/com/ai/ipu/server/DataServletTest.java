/*
 * Integration tests for data requests through MobileDataServlet. They cover result fields on
 * single and list answers, replacing the servlet handler by configuration, error codes from the
 * config, from beans and from error methods, DES encryption per action and in product mode,
 * switched-off adapters, and simulated actions without data. Most tests share the class rule
 * server; tests that need other settings start and stop their own server with one extra config
 * name and value.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.server.frame.handle.impl.DefaultServletHandler;
import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Data requests through MobileDataServlet.
 */
public class DataServletTest {

    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    @Test
    public void configuredActionAnswersWithResultFields() throws Exception {
        // A single map answer gains X_RESULTCODE 0, X_RESULTINFO OK and an X_RECORDNUM of 1.
        JSONObject user = JSON.parseObject(server.data("SimulatedUser", "{}"));
        assertEquals("simulated", user.getString("USER_NAME"));
        assertEquals("0", user.getString("X_RESULTCODE"));
        assertEquals("OK", user.getString("X_RESULTINFO"));
        assertEquals(1, user.getIntValue("X_RECORDNUM"));

        // For a list answer, the result fields go on the first element, with X_RECORDNUM equal to
        // the list size, here 3.
        JSONArray users = JSON.parseArray(server.data("SimulatedUsers", "{}"));
        assertEquals(3, users.size());
        assertEquals("0", users.getJSONObject(0).getString("X_RESULTCODE"));
        assertEquals(3, users.getJSONObject(0).getIntValue("X_RECORDNUM"));
    }

    @Test
    public void configuredHandlerReplacesTheDefault() throws Exception {
        // The constructor arguments override one server-config entry, here servletHandler, so this
        // server uses MarkingServletHandler in place of the default.
        WebAppServer replaced = new WebAppServer("servletHandler", MarkingServletHandler.class.getName()).start();
        try {
            assertEquals("yes", JSON.parseObject(replaced.data("getVersion", "{}")).getString("MARKED"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the extra server
            // running.
            replaced.stop();
        }
    }

    /**
     * Public and static so that it can be instantiated reflectively from its class name.
     */
    public static class MarkingServletHandler extends DefaultServletHandler {
        @Override
        public Object transfData(Object obj) throws Exception {
            // The cast assumes that the default transfData returns an IData for a map answer.
            IData data = (IData) super.transfData(obj);
            data.put("MARKED", "yes");
            return data;
        }
    }

    @Test
    public void errorsAnswerWithTheirCodes() throws Exception {
        JSONObject unknown = JSON.parseObject(server.data("NoSuchAction", "{}"));
        // An action missing from server-data.xml answers -1, with the action name followed by a
        // fixed message.
        assertEquals("-1", unknown.getString("X_RESULTCODE"));
        assertEquals("NoSuchAction数据接口配置异常", unknown.getString("X_RESULTINFO"));

        // MobileServerException thrown by the bean: its own code
        assertEquals("-2", JSON.parseObject(server.data("ExampleLogin", "{}")).getString("X_RESULTCODE"));

        String sessionId = JSON.parseObject(server.data("ExampleLogin", "{\"USER_NAME\":\"tom\"}")).getString("SESSION_ID");
        JSONObject failed = JSON.parseObject(server.data("ExampleSaveNoteFail", "{\"SESSION_ID\":\"" + sessionId + "\"}"));
        // A plain exception thrown by the bean answers -1 with the exception's message.
        assertEquals("-1", failed.getString("X_RESULTCODE"));
        assertEquals("笔记写入后失败", failed.getString("X_RESULTINFO"));

        JSONObject handled = JSON.parseObject(server.data("ExampleSaveNoteHandled", "{\"SESSION_ID\":\"" + sessionId + "\",\"NOTE\":\"n\"}"));
        // The same failure path, but this action's error method answers in place of the exception,
        // with -3.
        assertEquals("-3", handled.getString("X_RESULTCODE"));
        assertEquals("笔记未保存: n", handled.getString("X_RESULTINFO"));
    }

    @Test
    public void encryptedActionDecryptsRequestAndEncryptsAnswer() throws Exception {
        String key = "client-key";
        // The request data is DES encrypted with the client key, which travels as a separate key
        // parameter, and the answer comes back encrypted with that same key.
        String answer = server.data("SimulatedSecret", DES.encryptString(DES.getKey(key), "{}"), "key", key);
        assertEquals("for the key holder", JSON.parseObject(DES.decryptString(DES.getKey(key), answer)).getString("SECRET"));

        // data encrypted with another key does not decrypt
        String wrong = server.data("SimulatedSecret", DES.encryptString(DES.getKey("other-key"), "{}"), "key", key);
        // The failed decryption still yields an answer encrypted with the client key, carrying
        // code -1.
        assertEquals("-1", JSON.parseObject(DES.decryptString(DES.getKey(key), wrong)).getString("X_RESULTCODE"));
    }

    @Test
    public void productModeDecryptsEveryAction() throws Exception {
        // Setting productMode to true makes every action expect encrypted request data.
        WebAppServer product = new WebAppServer("productMode", "true").start();
        try {
            String key = "client-key";
            String answer = product.data("getVersion", DES.encryptString(DES.getKey(key), "{}"), "key", key);
            // Here the answer parses as plain JSON, so getVersion's answer is not encrypted in
            // product mode.
            assertEquals("0", JSON.parseObject(answer).getString("X_RESULTCODE"));
            // Unencrypted data fails to decrypt in product mode and answers -1.
            assertEquals("-1", JSON.parseObject(product.data("getVersion", "{}", "key", key)).getString("X_RESULTCODE"));
        } finally {
            product.stop();
        }
    }

    @Test
    public void switchedOffAdapterAnswersItsDefault() throws Exception {
        // SimulatedAdapter is switched off, so its configured default text is answered without
        // calling the bean.
        assertEquals("from adapter", JSON.parseObject(server.data("SimulatedAdapter", "{}")).getString("MESSAGE"));
        // switched on: the bean answers
        assertEquals("simulated", JSON.parseObject(server.data("SimulatedUser", "{}")).getString("USER_NAME"));
    }

    @Test
    public void simulatedActionWithoutEntryAnswersEmpty() throws Exception {
        JSONObject none = JSON.parseObject(server.data("SimulatedNone", "{}"));
        // A simulated action with no entry answers an X_RESULTINFO of NULL and a record count of
        // 0.
        assertEquals("NULL", none.getString("X_RESULTINFO"));
        assertEquals(0, none.getIntValue("X_RECORDNUM"));
        JSONArray noneList = JSON.parseArray(server.data("SimulatedNoneList", "{}"));
        assertEquals(1, noneList.size());
        // The list form answers one element that holds only the three result fields.
        assertEquals(3, noneList.getJSONObject(0).size());
    }
}
