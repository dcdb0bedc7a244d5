/*
 * Checks login sessions, per-application sub-contexts, database commit and rollback, and data
 * versions. Most checks post actions to the data servlet of a shared server and read fields from
 * the JSON answer. login and saveNote are the usual pair: login yields a SESSION_ID, and each
 * saveNote must carry it. The statement timeout and data version tests call the server classes
 * directly in this JVM instead of over HTTP.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.example.ExampleDataCacheManager;
import com.ai.ipu.server.cache.CacheFactory;
import com.ai.ipu.server.frame.context.impl.Context;
import com.ai.ipu.server.frame.data.IDataCacheManager;
import com.ai.ipu.server.frame.data.impl.AbstractDataCacheManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Login sessions, request contexts with database work, and data versions.
 */
public class SessionTest {

    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    /**
     * Logs in as tom and returns the new session ID; later actions must send it as SESSION_ID.
     */
    private static String login(WebAppServer server) throws Exception {
        return JSON.parseObject(server.data("ExampleLogin", "{\"USER_NAME\":\"tom\"}")).getString("SESSION_ID");
    }

    /**
     * APP_ID is added only when appId is non-null. For example, ("s1", "app1") posts
     * {"SESSION_ID":"s1","APP_ID":"app1","NOTE":"n"}.
     */
    private static JSONObject saveNote(WebAppServer server, String sessionId, String appId) throws Exception {
        String app = appId == null ? "" : ",\"APP_ID\":\"" + appId + "\"";
        return JSON.parseObject(server.data("ExampleSaveNote", "{\"SESSION_ID\":\"" + sessionId + "\"" + app + ",\"NOTE\":\"n\"}"));
    }

    @Test
    public void verifiedActionNeedsALiveSessionAndKeepsItsContextData() throws Exception {
        // A missing or unknown session ID is refused with result code -100 before the action runs.
        assertEquals("-100", JSON.parseObject(server.data("ExampleSaveNote", "{}")).getString("X_RESULTCODE"));
        assertEquals("-100", saveNote(server, "unknown", null).getString("X_RESULTCODE"));

        String sessionId = login(server);
        // A fresh session starts at NOTE_COUNT 1 and keeps its count between requests; USER_NAME
        // comes from the login, not from this request.
        JSONObject first = saveNote(server, sessionId, null);
        assertEquals("tom", first.getString("USER_NAME"));
        assertEquals(1, first.getIntValue("NOTE_COUNT"));
        assertEquals(2, saveNote(server, sessionId, null).getIntValue("NOTE_COUNT"));
    }

    @Test
    public void timedOutSessionIsRefused() throws Exception {
        // A separate server, so the short session timeout does not touch the shared one.
        WebAppServer shortSessions = new WebAppServer("sessionTimeout", "1").start();
        try {
            String sessionId = login(shortSessions);
            // Sleeps 1100 ms, longer than the sessionTimeout of 1 set above, before using the
            // session.
            Thread.sleep(1100);
            JSONObject refused = saveNote(shortSessions, sessionId, null);
            assertEquals("-100", refused.getString("X_RESULTCODE"));
            assertEquals("登陆超时,请重新登录", refused.getString("X_RESULTINFO"));
        } finally {
            shortSessions.stop();
        }
    }

    @Test
    public void subContextKeepsItsOwnDataAndLogoutRemovesIt() throws Exception {
        String sessionId = login(server);
        // Creates the app1 sub-context under this session; its saves count apart from the main
        // context.
        server.data("createSubContextData", "{\"SESSION_ID\":\"" + sessionId + "\",\"APP_ID\":\"app1\"}");
        assertEquals(1, saveNote(server, sessionId, "app1").getIntValue("NOTE_COUNT"));
        assertEquals(2, saveNote(server, sessionId, "app1").getIntValue("NOTE_COUNT"));
        // The main context is still at 1, because the two app1 saves did not touch its count.
        assertEquals(1, saveNote(server, sessionId, null).getIntValue("NOTE_COUNT"));

        // The test reads the same cache the server writes. Sessions are keyed by ID, and
        // sub-contexts by ID + "_" + APP_ID.
        ICache cache = CacheFactory.getCache("SSN_CACHE");
        assertNotNull(cache.get(sessionId + "_app1"));
        server.data("ExampleLogout", "{\"SESSION_ID\":\"" + sessionId + "\"}");
        assertNull(cache.get(sessionId));
        assertNull(cache.get(sessionId + "_app1"));
        assertEquals("-100", saveNote(server, sessionId, null).getString("X_RESULTCODE"));
    }

    @Test
    public void writesAreCommittedOrRolledBack() throws Exception {
        String sessionId = login(server);
        // Takes the current row count, so the check below does not depend on rows left by other
        // tests.
        int rows = saveNote(server, sessionId, null).getIntValue("ROW_COUNT");
        String failed = server.data("ExampleSaveNoteFail", "{\"SESSION_ID\":\"" + sessionId + "\",\"NOTE\":\"lost\"}");
        assertEquals("-1", JSON.parseObject(failed).getString("X_RESULTCODE"));
        // Only one row is added, this save's own, because the failed note was rolled back.
        assertEquals(rows + 1, saveNote(server, sessionId, null).getIntValue("ROW_COUNT"));
    }

    @Test
    public void statementTimeoutReachesTheConnection() throws Exception {
        // Built with no request, just to reach a connection; destroy in finally releases it.
        Context<Object> context = new Context<Object>(null);
        context.setConnectionStmtTimeout(5);
        try (Statement statement = context.getConnection("example").createStatement()) {
            assertEquals(5, statement.getQueryTimeout());
        } finally {
            context.destroy();
        }
    }

    @Test
    public void upgradeRaisesTheVersionAndSavesIt() throws Exception {
        AbstractDataCacheManager.initManageClass(ExampleDataCacheManager.class.getName());
        IDataCacheManager manager = AbstractDataCacheManager.getInstance();
        BigDecimal version = manager.getDataVersion("city");
        // Each upgrade adds exactly 0.01, e.g. 1.00 becomes 1.01. BigDecimal equals also compares
        // scale, so the scale must match as well.
        assertEquals(version.add(new BigDecimal("0.01")), manager.upgradeDataVersion("city"));
        assertEquals(version.add(new BigDecimal("0.01")), manager.getDataVersion("city"));
        // A new manager reads the versions back from storage, which shows the upgrade was saved
        // and not only cached.
        assertEquals(version.add(new BigDecimal("0.01")), new ExampleDataCacheManager().getDataVersions().get("city"));
    }
}
