/*
 * Resource encryptor whose webapp root can be given on the command line. main requires exactly
 * three arguments: it sets TARGET_PATH, calls init so that replace is taken from getBasePath,
 * stores the debug flag, splits the folder list and calls execute. execute keeps .html files and
 * non-excluded folders at the root's top level. fileEncrypt then walks each kept entry with the
 * shared fileOperation, which encrypts each file it handles with a cached DES key and writes the
 * result under the root's encrypt folder. Because getBasePath caches its first result, TARGET_PATH
 * must be set before anything calls it.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.security.Key;

/**
 * 资源文件加密工具类
 * 
 * @Title: 资源文件加密
 */
public class FileEncryptToolMaven {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(FileEncryptToolMaven.class);

    // 加密文件存放相对路径
    private static final String ENCRYPT_DIR = "encrypt";
    // 需要加密的文件后缀
    private static final String[] ENCRYPT_FILTERS = {".html"};
    // 默认目录过滤
    private static String[] DEFAULT_FILTER_DIRS = {ENCRYPT_DIR, "WEB-INF", "META-INF"};

    // 需要复制的配置文件
    private static final String[] CONFIG_FILE = {"server-page.xml", "server-data.xml", "server-config.xml"};

    /**
     * Cached root. Once it is set, later changes to TARGET_PATH have no effect.
     */
    private static String BASE_PATH = null;

    /**
     * Set only by main, from its first argument. When it is null, getBasePath falls back to the
     * class loader's classes directory.
     */
    private static String TARGET_PATH = null;

    private static String isDebug;

    /**
     * Stays null until init runs. fileDo dereferences it, so init must run before any file is
     * processed.
     */
    private static String replace;

    /**
     * Copies the root into replace. main calls this right after setting TARGET_PATH, so the cached
     * root reflects that argument.
     */
    private static void init() {
        replace = getBasePath();
    }

    /**
     * 传入参数来过滤或指定操作的文件夹
     * 
     * @param paths
     */
    public static void execute(final String[] paths) {
        if (paths != null) {
            // Merged into the static list, so folders passed once keep being skipped by later
            // calls.
            DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, paths);
        }
        final String[] filterFiles = DEFAULT_FILTER_DIRS;
        String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Resolved against the listed directory, so isFile checks the actual entry rather
                // than a name relative to the working directory.
                file = new File(file, name);
                if (file.isFile()) {
                    // 如果是文件，则过滤器过了这后缀才允许通过
                    for (String filter : ENCRYPT_FILTERS) {
                        if (name.endsWith(filter)) {
                            return true;
                        }
                    }
                } else {
                    // 如果是文件夹，则过滤器不在名单中才允许通过
                    for (String path : filterFiles) {
                        if (path.equals(name)) {
                            return false;
                        }
                    }
                    return true;
                }
                // Top-level files other than .html are dropped. Folders pass unless listed, and
                // their contents are judged later by fileOperation's filter.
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
     * 获取工程地址
     * 
     * @return
     */
    public static String getBasePath() {
        if (BASE_PATH == null) {
            // The webapp root is the target path given to main, else the classes directory with
            // WEB-INF/classes/ removed. Both are decoded from their URLs and keep the trailing slash.
            String classPath = TARGET_PATH != null ? new File(TARGET_PATH).toURI().getPath()
                    : URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath();
            // 打包成最终文件的路径
            BASE_PATH = classPath.replace("WEB-INF/classes/", "");
        }
        return BASE_PATH;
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
            // Example: root /build/web/ and entry page give /build/web/page.
            String resPath = getBasePath() + resPaths[i];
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
        // 递归文件夹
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

        // Points at the same array as ENCRYPT_FILTERS, so fileFliter accepts the same suffixes as
        // the top-level listing.
        private String[] filters = ENCRYPT_FILTERS;

        private String separator = "/";

        // 加密所使用的key
        private Key resKey;
        private String fileEncrypt;

        {
            try {
                // If the lookup throws, fileEncrypt stays null, which fileFliter treats as
                // encryption being off.
                fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
            } catch (Exception e) {
                log.error("Exception:", e);
            }
        }

        @Override
        public void fileDo(File file) throws Exception {
            // The root without its leading slash is cut from the file path, leaving the relative
            // part. Example: root /D:/web/ and file D:\web\page\a.html give page/a.html and the
            // target /D:/web/encrypt/page/a.html.
            String srcFilePath = file.toString().replace("\\", separator).replace(replace.substring(1), "");
            String tarFilePath = replace + ENCRYPT_DIR + separator + srcFilePath;

            // Everything before the last slash is the target's folder. It is created here because
            // FileOutputStream needs the folder to exist.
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
                // Only the exact value "true", from main's second argument, enables this log.
                if ("true".equals(isDebug)) {
                    log.debug(file.getAbsolutePath());
                }
                StringBuilder sb = new StringBuilder();
                String str = null;
                // Each line is ended with a newline again, so the plaintext keeps the line breaks
                // that readLine drops.
                while ((str = reader.readLine()) != null) {
                    sb.append(str).append("\n");
                }

                String result = sb.toString();
                // Built on the first file and then reused, so the security handle is consulted
                // once per run.
                if (resKey == null) {
                    resKey = DES.getKey(ServletManager.getSecurityHandle().getResKey());
                }
                out = new FileOutputStream(tarFilePath);
                ops = new OutputStreamWriter(out, "UTF-8");
                // The whole file, with its restored newlines, is encrypted as one string and
                // written in UTF-8, replacing any earlier copy.
                String encryptString = DES.encryptString(resKey, result);
                ops.write(encryptString);
            } finally {
                // The writer is closed before the stream so buffered text reaches the file. Close
                // errors go to IpuUtility.error rather than escaping.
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

                // A failure while closing the reader is not caught and leaves fileDo as an
                // exception.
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
            if ("true".equals(fileEncrypt)) {
                // With encryption on, names ending in .html are accepted.
                for (String filter : filters) {
                    if (name.endsWith(filter)) {
                        return true;
                    }
                }
            }
            // 过滤配置文件
            for (String filter : CONFIG_FILE) {
                // The three server XML names are accepted by exact match, regardless of the
                // setting.
                if (name.equals(filter)) {
                    return true;
                }
            }
            return false;
        }

    };

    @NonJavaDoc
    public static void main(String[] args) {
        // 传过来的过滤路径 sample，aaa
        // 用|隔开
        log.debug("FileEncryptToolMaven begin...");
        // This logs args.length before the argument count is checked.
        log.debug("FileEncryptToolMaven param length ..." + args.length);
        
        String[] paths = null;
        // 参数必须为3个
        if (args.length == 3) {
            log.debug("args[0] = " + args[0]);
            log.debug("args[1] = " + args[1]);
            log.debug("args[2] = " + args[2]);
            
            // 目标文件路径
            TARGET_PATH = args[0];
            
            // 初始化路径
            init();
            
            // 是否调试模式
            isDebug = args[1];
            
            // 需要加密文件夹
            if (args[2] != null) {
                // The bar is escaped because split takes a regular expression, so "sample|aaa"
                // gives sample and aaa.
                paths = args[2].split("\\|");
            }
            execute(paths);
        } else {
            log.debug("FileEncryptToolMaven param error ...");
        }
    }

}
