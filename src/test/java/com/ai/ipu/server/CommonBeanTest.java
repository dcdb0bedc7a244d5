/*
 * Integration tests that start the web app once for the class through the WebAppServer rule and
 * call built-in data actions, checking their JSON answers. They cover the resource key, version
 * settings with their defaults, plugin downloads confined to a root directory, page and counter
 * server config, and sub-app context creation, which needs a live session.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The built-in IpuCommonBean actions.
 */
public class CommonBeanTest {

    /**
     * A class rule starts one server for all tests in the class, so sessions created in one test
     * stay on the server for later tests.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    @Test
    public void getResKeyAnswersTheResourceKey() throws Exception {
        // The expected key is the resKey setting of the test server's configuration.
        assertEquals("res-key-2026", JSON.parseObject(server.data("getResKey", "{}")).getString("KEY"));
    }

    @Test
    public void getVersionAnswersVersionSettingsAndDefaults() throws Exception {
        JSONObject version = JSON.parseObject(server.data("getVersion", "{}"));
        // Code 0 marks success; the settings follow as string fields.
        assertEquals("0", version.getString("X_RESULTCODE"));
        assertEquals("1.0", version.getString("clientVersion"));
        assertEquals("1.0", version.getString("resourceVersion"));
        assertEquals("false", version.getString("productMode"));
        // not set: the defaults
        assertEquals("true", version.getString("isForceUpdate"));
        assertEquals("", version.getString("androidVersion"));
        assertEquals("", version.getString("iOSVersion"));
    }

    @Test
    public void dynamicPluginDownloadStreamsFilesUnderTheRootOnly() throws Exception {
        String plugin = new String(Files.readAllBytes(Paths.get("src/main/webapp/plugin/sample-plugin.js")), StandardCharsets.UTF_8);
        // The answer is the raw file text, compared with the file on disk rather than parsed as
        // JSON.
        assertEquals(plugin, server.data("dynamicPluginDownload", "{\"FILE_PATH\":\"plugin/sample-plugin.js\"}"));

        // A relative path that climbs out of the root is refused with an error message instead of
        // being served.
        JSONObject outside = JSON.parseObject(server.data("dynamicPluginDownload", "{\"FILE_PATH\":\"../../../pom.xml\"}"));
        assertTrue(outside.getString("X_RESULTINFO"), outside.getString("X_RESULTINFO").startsWith("非法的文件路径"));
        JSONObject missing = JSON.parseObject(server.data("dynamicPluginDownload", "{\"FILE_PATH\":\"plugin/none.js\"}"));
        // A path inside the root that names no file gets its own message.
        assertTrue(missing.getString("X_RESULTINFO"), missing.getString("X_RESULTINFO").startsWith("文件不存在"));
    }

    @Test
    public void getServerPageAnswersConfiguredPages() throws Exception {
        JSONObject pages = JSON.parseObject(server.data("getServerPage", "{}"));
        // Mirrors the Index entry in server-page.xml: its template file and its data action.
        assertEquals("template/Index.html", pages.getJSONObject("Index").getString("template"));
        assertEquals("getVersion", pages.getJSONObject("Index").getString("data"));
    }

    @Test
    public void getCountServersAnswersConfiguredServers() throws Exception {
        JSONObject servers = JSON.parseObject(server.data("getCountServers", "{}")).getJSONObject("count_servers");
        // count_servers is the name to address map read from server-count.xml.
        assertEquals("http://localhost:8080/count/visit", servers.getString("visit"));
    }

    @Test
    public void createSubContextDataNeedsALiveSession() throws Exception {
        // Logs in first so that a live session exists; the sub-context id is that session id, an
        // underscore and the APP_ID.
        String sessionId = JSON.parseObject(server.data("ExampleLogin", "{\"USER_NAME\":\"tom\"}")).getString("SESSION_ID");
        JSONObject created = JSON.parseObject(server.data("createSubContextData", "{\"SESSION_ID\":\"" + sessionId + "\",\"APP_ID\":\"app1\"}"));
        assertEquals(sessionId + "_app1", created.getString("SUB_CONTEXT_ID"));

        JSONObject refused = JSON.parseObject(server.data("createSubContextData", "{\"SESSION_ID\":\"unknown\",\"APP_ID\":\"app1\"}"));
        // An unknown session id is refused with code -100.
        assertEquals("-100", refused.getString("X_RESULTCODE"));
    }
}
