/*
 * Runs the project's web application in an embedded Jetty on a free local port. It works as a
 * JUnit rule, or can be started and stopped by hand. When settings are given, start writes a copy
 * of the built server-config.xml with those entries added and puts it first on the web
 * application's extra classpath. post sends a UTF-8 form, with an optional Cookie header, and
 * returns the body as text even on error statuses; data wraps post for the data servlet.
 */
package com.ai.ipu.server;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Embedded Jetty serving src/main/webapp as deployed, through its web.xml. Settings given as name,
 * value pairs are added to server-config.xml; the web application then loads the project's classes
 * itself, so that its static configuration is its own. As a class rule it runs for the whole test
 * class.
 */
public class WebAppServer extends ExternalResource {

    /**
     * Public, so a test can map extra servlets or change the resource base; any change must come
     * before start.
     */
    public final WebAppContext context = new WebAppContext();
    /**
     * Port 0 lets the system choose a free port; post reads the real port from the connector.
     */
    private final Server server = new Server(0);
    private final String[] settings;

    /**
     * Settings are name, value pairs, so the array must hold an even count.
     */
    public WebAppServer(String... settings) {
        this.settings = settings;
        context.setContextPath("/");
        context.setResourceBase("src/main/webapp");
        server.setHandler(context);
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so a failed stop is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public WebAppServer start() throws Exception {
        // With no settings, no extra classpath is set and the built configuration is used as it
        // is.
        if (settings.length > 0) {
            Path dir = Files.createTempDirectory("server-config");
            StringBuilder added = new StringBuilder();
            for (int i = 0; i < settings.length; i += 2) {
                added.append("<config name=\"").append(settings[i]).append("\" value=\"").append(settings[i + 1]).append("\"/>");
            }
            // Reads the built configuration, so target/classes must exist. The new entries go just
            // before the closing </configs> tag.
            String config = new String(Files.readAllBytes(Paths.get("target/classes/server-config.xml")), StandardCharsets.UTF_8);
            Files.write(dir.resolve("server-config.xml"), config.replace("</configs>", added + "</configs>").getBytes(StandardCharsets.UTF_8));
            // The temp folder comes first, so its server-config.xml is found before the one in
            // target/classes; the entries are separated by semicolons.
            context.setExtraClasspath(dir.toUri() + ";target/classes/;target/test-classes/");
        }
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Calls the data servlet.
     */
    public String data(String action, String data, String... params) throws Exception {
        // action and data always lead the form, and any extra pairs follow.
        String[] all = new String[params.length + 4];
        all[0] = "action";
        all[1] = action;
        all[2] = "data";
        all[3] = data;
        System.arraycopy(params, 0, all, 4, params.length);
        return post("/mobiledata", null, all);
    }

    /**
     * Posts the name, value pairs as a form, with the cookie header when it is not null.
     */
    public String post(String path, String cookie, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Only values are URL-encoded, and names go in as given. For example, ("action",
            // "Index", "data", "{}") gives action=Index&data=%7B%7D.
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setDoOutput(true);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on statuses from 400 up, so those bodies
        // are read from the error stream instead.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
