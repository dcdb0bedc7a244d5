/*
 * Encrypts the .html resources of a web application into an encrypt folder under its root, for
 * both a servlet-container layout and a Spring Boot layout. main takes a debug flag and a
 * bar-separated list of folders to skip, and initWebappRoot must succeed before execute runs.
 * execute lists the root's top level, keeping .html files and folders that are not excluded, and
 * turns them into absolute paths for fileEncrypt. fileEncrypt walks each path with the shared
 * fileOperation, which reads each file as UTF-8, encrypts it with a DES key made during class
 * initialization, and writes it to the mirrored path under encrypt. WEBAPP_ROOT, the filter lists
 * and the debug flag are static state shared by all these steps.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URL;
import java.security.Key;

/**
 * 资源文件加密工具类 <br>
 * <br>
 * 在工程根目录下生成一个encrypt目录，将html文件进行加密后放到该目录下面。
 * 
 * @Title: 资源文件加密
 */
public class FileEncryptToolRest {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(FileEncryptToolRest.class);

    // 加密文件存放相对路径
    private static final String ENCRYPT_PATH = "encrypt";
    // 默认目录过滤
    private static String[] DEFAULT_FILTER_DIRS = {ENCRYPT_PATH, "WEB-INF", "META-INF"};
    // 定义过滤目录
    private static String[] DEFINE_FILTER_DIRS;

    // 需要加密的文件后缀
    private static final String[] SUFFIX_FILTERS = {".html"};
    // 需要复制的配置文件
    private static final String[] CONFIG_FILE = {"server-page.xml", "server-data.xml", "server-config.xml"};

    /**
     * Set only by initWebappRoot. execute, transPaths and fileDo all build paths from it, so that
     * method must succeed first.
     */
    private static String WEBAPP_ROOT = null;

    /**
     * Only the exact string "true" enables logging of source and target paths.
     */
    private static String IS_DEBUG;

    /**
     * 传入参数来过滤或指定操作的文件夹 <br>
     */
    public static void execute() {
        // 合并两个过滤条件
        if (DEFINE_FILTER_DIRS != null) {
            DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, DEFINE_FILTER_DIRS);
        }
        // 过滤文件夹
        final String[] filterPaths = DEFAULT_FILTER_DIRS;
        
        // 获取所有源文件所有路径
        String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // The name is resolved inside the listed directory, so isFile checks the real
                // entry.
                file = new File(file, name);
                if (file.isFile()) {
                    // 如果是文件，则过滤器过了这后缀才允许通过
                    for (String filter : SUFFIX_FILTERS) {
                        if (name.endsWith(filter)) {
                            return true;
                        }
                    }
                } else {
                    // 如果是文件夹，则过滤器不在名单中才允许通过
                    for (String path : filterPaths) {
                        if (path.equals(name)) {
                            return false;
                        }
                    }
                    return true;
                }
                // Top-level files without the .html suffix are rejected; only folders can pass
                // without that suffix.
                return false;
            }
        });

        try {
            // 加密资源文件
            fileEncrypt(transPaths(targetPaths));
        } catch (Exception e) {
            log.error("Exception:", e);
            IpuUtility.error(e);
        }
    }

    /**
     * 初始化工程根目录
     * 
     * @return
     */
    public static boolean initWebappRoot() {
        // When the loader finds no resource for the empty name, nothing is set and false tells
        // main to skip the work.
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("");
        if (resourceUrl == null) {
            return false;
        }
        // Going through URI decodes escapes such as %20, so the result is a usable file-system
        // path.
        String classPath = URI.create(resourceUrl.toString()).getPath();
        // indexOf > 0 requires the marker to appear after the first character. Example:
        // /srv/app/WEB-INF/classes/ becomes /srv/app/.
        if (classPath.indexOf("WEB-INF/classes/") > 0) {
            // 如果是tomcat运行环境
            WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", "");
        } else {
            // 如果是spring-boot运行环境
            WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
        }
        return true;
    }

    /**
     * 相对路径转绝对路径
     * 
     * @param resPaths
     * @return
     */
    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];
        int len = resPaths.length;
        for (int i = 0; i < len; i++) {
            // Example: root /srv/app/ and entry page give /srv/app/page.
            String resPath = WEBAPP_ROOT + resPaths[i];
            fullPaths[i] = resPath;
        }
        return fullPaths;
    }

    /**
     * 递归文件夹给资源文件加密并复制到编译目录下encrypt文件夹下
     * 
     * @param paths
     * @throws Exception 
     */
    public static void fileEncrypt(String[] paths) throws Exception {
        FileRecursion fileRecursion = new FileRecursion(fileOperation);
        // 迭代资源文件夹
        for (String path : paths) {
            fileRecursion.recursion(path);
        }
    }

    /**
     * 文件加密
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {

        private String separator = "/";

        // 加密所使用的key
        private Key resKey;
        // 是否进行文件加密
        private String isFileEncrypt;

        {
            try {
                isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
                // The key is created once, when the class initializes this instance. If this
                // throws, resKey stays null and fileDo makes it again, so the error is thrown
                // with the first file.
                resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
            } catch (Exception e) {
                log.error("Exception:", e);
            }
        }

        @Override
        public void fileDo(File file) throws Exception {
            // WEBAPP_ROOT without its first character is cut from the file path, leaving the
            // relative part. Example: root /D:/web/ and file D:\web\page\a.html give page/a.html
            // and the target /D:/web/encrypt/page/a.html.
            String srcFilePath = file.toString().replace("\\", separator).replace(WEBAPP_ROOT.substring(1), "");
            String tarFilePath = WEBAPP_ROOT + ENCRYPT_PATH + separator + srcFilePath;

            // Missing parent folders are created, because FileOutputStream cannot create them.
            String dirPath = tarFilePath.substring(0, tarFilePath.lastIndexOf(separator));
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            BufferedReader reader = null;
            FileOutputStream out = null;
            OutputStreamWriter ops = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                if ("true".equals(IS_DEBUG)) {
                    log.debug(file.getAbsolutePath());
                    log.debug(tarFilePath);
                }
                StringBuilder sb = new StringBuilder();
                String str = null;
                // readLine strips line breaks, so each line is ended with a newline again.
                while ((str = reader.readLine()) != null) {
                    sb.append(str).append("\n");
                }

                String result = sb.toString();
                if (resKey == null) {
                    resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
                }

                // 生成新的文件
                out = new FileOutputStream(tarFilePath);
                ops = new OutputStreamWriter(out, "UTF-8");
                // The whole file text is encrypted as one string and then written in UTF-8,
                // overwriting any previous copy.
                String encryptString = DES.encryptString(resKey, result);
                ops.write(encryptString);
            } finally {
                // The writer is closed before the stream so buffered text is flushed. Close
                // failures go to IpuUtility.error.
                if (ops != null) {
                    try {
                        ops.close();
                    } catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        IpuUtility.error(e);
                    }
                }

                // A failure while closing the reader is not caught and propagates out of fileDo.
                if (reader != null) {
                    reader.close();
                }
            }
        }

        /**
         * 过滤逻辑：开启文件加密时接受需要加密后缀的资源文件；配置文件始终接受
         */
        @Override
        public boolean fileFliter(File dir, String name) {
            // 如果有文件加密
            if ("true".equals(isFileEncrypt)) {
                // With encryption on, names ending in .html pass.
                for (String filter : SUFFIX_FILTERS) {
                    if (name.endsWith(filter)) {
                        return true;
                    }
                }
            }
            // 过滤配置文件
            for (String filter : CONFIG_FILE) {
                // The server XML names pass by exact match, even when encryption is off.
                if (name.equals(filter)) {
                    return true;
                }
            }
            return false;
        }

    };

    @NonJavaDoc
    public static void main(String[] args) {
        log.debug("FileEncryptToolRest begin.");
        // 从入参中获取需要处理的路径
        if (args.length == 2) {
            log.debug("args[0] = " + args[0]);
            log.debug("args[1] = " + args[1]);
            // 是否调试模式
            IS_DEBUG = args[0];
            // 需要过滤的文件夹
            if (args[1] != null) {
                DEFINE_FILTER_DIRS = args[1].split("\\|");
            }
            // 初始化需要处理的路径
            if (initWebappRoot()) {
                execute();
            } else {
                log.error("FileEncryptToolRest do nothing.");
            }
        } else {
            log.error("FileEncryptToolRest param size error.");
        }
    }

}
