/*
 * Runs each resource tool as a separate Java process against a small web application built in a
 * temporary folder, then inspects the files it wrote. layOut builds that tree, and its settings
 * are also copied into a sibling build folder. run picks the classpath and arguments by tool kind
 * and requires exit code 0. The encryption tests read the encrypt folder, and the version tests
 * read res.version.properties.
 */
package com.ai.ipu.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.cipher.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The resource tools, each run by its main in its own JVM on a web application laid out here.
 */
public class ToolTest {

    /**
     * A new temporary folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File webapp;

    /**
     * Creates any missing parent folders, so callers can write nested paths such as
     * "WEB-INF/classes/server-config.xml".
     */
    private void write(String path, String text) throws Exception {
        File file = new File(webapp, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Pages in two folders, one folder to skip, a script, and encryption switched on, in a folder
     * whose path holds a space. The same settings stand in the classes of a build beside it.
     */
    private void layOut() throws Exception {
        // newFolder gives each call a fresh tree, so runs inside one loop never see output left by
        // the previous tool.
        webapp = new File(folder.newFolder(), "web app");
        write("pages/a.html", "<p>a</p>\n<p>b</p>\n");
        write("other/c.html", "<p>c</p>\n");
        write("other/app.js", "var x = 1;\n");
        write("skip/d.html", "<p>d</p>\n");
        String config = "<configs><config name=\"fileEncrypt\" value=\"true\"/>"
                + "<config name=\"resKey\" value=\"tool-key-1\"/></configs>";
        write("WEB-INF/classes/server-config.xml", config);
        // Relative to the web app, this lands in a "build" folder beside it in the same temporary
        // folder; the Maven tools read their classes from there.
        write("../build/WEB-INF/classes/server-config.xml", config);
    }

    /**
     * A Maven tool runs on the build's classes and gets the web application as its first argument.
     */
    private void run(String tool, String... args) throws Exception {
        boolean maven = tool.endsWith("Maven");
        // The chosen classes folder comes first on the classpath, so its server-config.xml is
        // found before any copy on the test classpath.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            new File(webapp, maven ? "../build/WEB-INF/classes" : "WEB-INF/classes") + File.pathSeparator
                + System.getProperty("java.class.path"), "com.ai.ipu.server.tool." + tool));
        if (maven) {
            // Only the Maven tools get the web app path, and they get it as the first argument
            // before the rest.
            command.add(webapp.getPath());
        }
        command.addAll(Arrays.asList(args));
        // inheritIO shows the tool's output in the test log; a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void encryptToolsWriteEncryptedPages() throws Exception {
        // Argument order differs between tool kinds. "skip" names the folder that is left out, as
        // the encrypt/skip assertion shows.
        String[][] runs = {{"FileEncryptTool", "skip", "false"}, {"FileEncryptToolMaven", "false", "skip"},
            {"FileEncryptToolRest", "false", "skip"}};
        for (String[] args : runs) {
            layOut();
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
            String encrypted = new String(Files.readAllBytes(new File(webapp, "encrypt/pages/a.html").toPath()), StandardCharsets.UTF_8);
            // The key comes from the resKey setting. DES uses its first 8 bytes, so the page must
            // decrypt back to its exact text.
            assertEquals(args[0], "<p>a</p>\n<p>b</p>\n", DES.decryptString(DES.getKey("tool-key-1"), encrypted));
            assertTrue(args[0], new File(webapp, "encrypt/other/c.html").isFile());
            assertFalse(args[0], new File(webapp, "encrypt/skip").exists());
            // Only HTML pages are encrypted; the script gets no copy under encrypt.
            assertFalse(args[0], new File(webapp, "encrypt/other/app.js").exists());
        }
    }

    @Test
    public void versionToolsWriteMd5OfEachFile() throws Exception {
        String[][] runs = {{"VersionTool", "skip", "false"}, {"VersionToolMaven", "false", "skip"},
            {"VersionToolRest", "false", "skip"}};
        for (String[] args : runs) {
            layOut();
            // Puts an encrypted copy in place before the run, so the version tool has that file to
            // hash.
            write("encrypt/pages/a.html", "encrypted");
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
            Properties versions = new Properties();
            try (FileInputStream in = new FileInputStream(new File(webapp, "res.version.properties"))) {
                versions.load(in);
            }
            assertEquals(args[0], MD5.hexDigestByFile(new File(webapp, "other/app.js")), versions.getProperty("other/app.js"));
            assertEquals(args[0], MD5.hexDigestByFile(new File(webapp, "encrypt/pages/a.html")), versions.getProperty("encrypt/pages/a.html"));
            // pages are versioned through their encrypted copies; the skipped folder not at all
            assertEquals(args[0], 2, versions.size());
        }
    }

    @Test
    public void wrongArgumentCountDoesNothing() throws Exception {
        layOut();
        for (String tool : new String[] {"FileEncryptToolMaven", "VersionToolRest"}) {
            // For the Maven tool, the web app path plus "false" makes two arguments; the Rest tool
            // gets one. Both still exit 0.
            run(tool, "false");
        }
        assertFalse(new File(webapp, "encrypt").exists());
        assertFalse(new File(webapp, "res.version.properties").exists());
    }
}
