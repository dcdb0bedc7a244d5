/*
 * Drives page requests through the deployed web application and checks the rendered HTML or error
 * text. A shared server started by the class rule serves most tests. It also hosts
 * OpenPageServlet, a small servlet that opens pages from code. Tests that need another template
 * engine or another resource folder start their own WebAppServer and stop it in a finally block.
 * Page data is checked as it comes from each source: the posted JSON, cookies, an encoded body and
 * a DES-encrypted body.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.servlet.ServletManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Page requests through MobileUiServlet.
 */
public class PageServletTest {

    /**
     * Started once before the first test and stopped after the last, so every test in the class
     * posts to the same running server.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    static {
        // Static initialisation runs before the class rule's before(), so /open is already mapped
        // when Jetty starts the context.
        server.context.addServlet(OpenPageServlet.class, "/open");
    }

    /**
     * Business code opening a page: openTemplate with the context parameter, openPage without.
     */
    public static class OpenPageServlet extends HttpServlet {
        /**
         * The request and response go to ServletManager before either open call. The finally
         * clears every registered thread-local, so a pooled Jetty thread carries nothing into its
         * next request.
         */
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ServletManager.setRequest(request);
            ServletManager.setResponse(response);
            try {
                // With a context parameter, its JSON feeds the Welcome template. For example,
                // {"USER_NAME":"bob"} renders "Welcome, bob"; without the parameter, the Index
                // page opens.
                if (request.getParameter("context") != null) {
                    ServletManager.openTemplate("Welcome", request.getParameter("context"));
                } else {
                    ServletManager.openPage("Index");
                }
            } catch (Exception e) {
                // This doPost declares only IOException, so any failure is wrapped; the client
                // then gets an error status and post reads the error stream.
                throw new IOException(e);
            } finally {
                ThreadLocalManager.removes();
            }
        }
    }

    /**
     * No action parameter at all still renders the Index page, with clientVersion 1.0 and isApp
     * false.
     */
    @Test
    public void requestWithoutActionOpensIndexPage() throws Exception {
        String page = server.post("/mobile", null);
        assertTrue(page, page.contains("<h1>Mobile Demo: Index</h1>"));
        assertTrue(page, page.contains("clientVersion: 1.0"));
        assertTrue(page, page.contains("isApp: false"));
    }

    @Test
    public void pageDataComesFromContextCookiesEncodingAndKey() throws Exception {
        String page = server.post("/mobile", null, "action", "Welcome", "isContext", "true", "data", "{\"USER_NAME\":\"ann\"}");
        assertTrue(page, page.contains("Welcome, ann"));
        // The cookie value is in JavaScript escape() form: %20 turns back into a space and %u5F20
        // into one character, giving the expected greeting.
        page = server.post("/mobile", "USER_NAME=tom%20%u5F20", "action", "Welcome", "isContext", "true", "data", "{}");
        assertTrue(page, page.contains("Welcome, tom 张"));
        // the data wins over a cookie of the same name
        page = server.post("/mobile", "USER_NAME=tom", "action", "Welcome", "isContext", "true", "data", "{\"USER_NAME\":\"ann\"}");
        assertTrue(page, page.contains("Welcome, ann"));
        // post URL-encodes this already encoded text once more. The form decoding undoes that
        // layer, and isEncode makes the page undo the rest, so %7B becomes {.
        page = server.post("/mobile", null, "action", "Welcome", "isContext", "true", "isEncode", "true",
                "data", "%7B%22USER_NAME%22%3A%22li%20si%22%7D");
        assertTrue(page, page.contains("Welcome, li si"));
        // The key text "page-key" is exactly 8 UTF-8 bytes, the minimum the DES key needs; the
        // page must build the same key from its key parameter to decrypt the data.
        page = server.post("/mobile", null, "action", "Welcome", "isContext", "true", "key", "page-key",
                "data", DES.encryptString(DES.getKey("page-key"), "{\"USER_NAME\":\"secret\"}"));
        assertTrue(page, page.contains("Welcome, secret"));
    }

    @Test
    public void codeOpensPagesAndTemplates() throws Exception {
        // Posting /open with no context takes the openPage("Index") branch.
        assertTrue(server.post("/open", null).contains("clientVersion: 1.0"));
        assertTrue(server.post("/open", null, "context", "{\"USER_NAME\":\"bob\"}").contains("Welcome, bob"));
    }

    @Test
    public void beetlAndVelocityEnginesRender() throws Exception {
        // Each engine gets its own server, because the engine is read from server-config.xml at
        // start.
        for (String engine : new String[] {"beetl", "velocity"}) {
            WebAppServer other = new WebAppServer("engine", engine).start();
            try {
                // The action name is the engine capitalised plus "Index", e.g. "beetl" gives
                // "BeetlIndex".
                String page = other.post("/mobile", null, "action", engine.substring(0, 1).toUpperCase() + engine.substring(1) + "Index");
                assertTrue(page, page.contains("(" + engine + ")"));
                assertTrue(page, page.contains("clientVersion: 1.0"));
                assertTrue(page, page.contains("isApp: false"));
            } finally {
                // Stopped in finally, so a failed assertion still shuts this server down before
                // the next engine starts.
                other.stop();
            }
        }
    }

    @Test
    public void pagesRenderFromAFolderWithASpace() throws Exception {
        Path source = Paths.get("src/main/webapp");
        // The space sits in the last folder name, so every path the server resolves under it
        // contains a space.
        Path webapp = Files.createTempDirectory("pages").resolve("web app");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields the source folder first and each folder before its contents. The
            // first copy creates the target folder itself (relativize gives an empty path), and
            // later folders exist before their files are copied in.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, webapp.resolve(source.relativize(file).toString()));
            }
        }
        WebAppServer other = new WebAppServer("engine", "mustable");
        // The resource base is changed before start, so the server serves the copy and not
        // src/main/webapp.
        other.context.setResourceBase(webapp.toString());
        other.start();
        try {
            String page = other.post("/mobile", null, "action", "Index");
            assertTrue(page, page.contains("<h1>Mobile Demo: Index</h1>"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void pageErrorsAnswerTheDeepestMessage() throws Exception {
        // The whole response body must equal the message, not merely contain it.
        assertEquals("NoSuchPage页面配置不存在", server.post("/mobile", null, "action", "NoSuchPage"));
        // the Note page's data action needs a session
        assertEquals("会话ID为空,请联系管理员", server.post("/mobile", null, "action", "Note"));
    }
}
