/*
 * Builds a properties file of MD5 digests for every accepted file under a base directory, keyed by
 * path relative to that directory, and saves it there as res.version.properties. main takes the
 * base directory, a debug flag and a '|'-separated list of extra top-level names to skip. It must
 * set the target path before init, because getBasePath caches its result on the first call.
 * execute lists the base directory's top-level entries minus the skipped names. createVersionFile
 * walks each of them with fileOperation, then walks the encrypt directory with
 * encryptFileOperation; both pass files to md5File, which adds to the shared static pro table
 * before that table is stored.
 */
package com.ai.ipu.server.tool;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.file.FileRecursion;
import com.ai.ipu.basic.file.impl.BasicFileOperation;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.server.config.MobileConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;

public class VersionToolMaven {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(VersionToolMaven.class);
    private static final String MD5_FILE_NAME = "res.version.properties";// 保存md5的文件
    private static final String ENCRYPT_DIR = "encrypt";// 如果配置文件加密，加密文件放的目录
    /**
     * 默认过滤文件
     */
    private static String[] DEFAULT_FILTER_FILES = new String[]{MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};
    /**
     * Set once by getBasePath and never reset, so a later change to TARGET_PATH has no effect.
     */
    private static String BASE_PATH;// 基础路径
    private static String TARGET_PATH;
    /**
     * Shared by every call of md5File and never cleared, so entries from an earlier run in the
     * same JVM are written out again by createVersionFile.
     */
    private static Properties pro = new Properties();
    /**
     * Prefix that md5File strips from file paths to make them relative; on Windows it lacks the
     * leading '/' that URI paths carry before the drive letter.
     */
    private static String replace;
    /**
     * Compared with "true" in fileFliter; any other value, including null, leaves per-file debug
     * logging off.
     */
    private static String isDebug;

    @NonJavaDoc
    public static void main(String[] args) {
        log.debug("VersionToolMaven begin ...");
        log.debug("VersionToolMaven param length ..." + args.length);
        // Exactly three arguments are required: target directory, debug flag and extra skip list;
        // with any other count nothing runs.
        if (args.length == 3) {
            log.debug("args[0] = " + args[0]);
            log.debug("args[1] = " + args[1]);
            log.debug("args[2] = " + args[2]);
            TARGET_PATH = args[0];
            // Must follow the TARGET_PATH assignment, since init triggers the cached base-path
            // lookup.
            init();
            isDebug = args[1];
            String[] paths = null;
            if (args[2] != null) {
                // For example "docs|tmp" gives {"docs", "tmp"}; each name is matched only against
                // the base directory's direct entries.
                paths = args[2].split("\\|");
            }
            execute(paths);
        } else {
            log.debug("VersionToolMaven param error ...");
        }
    }

    private static void init() {
        replace = getBasePath();
        // For example, a base path of "/C:/app/" becomes "C:/app/", which matches what
        // File.toString gives once backslashes are turned into '/'.
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        if (isWin)
            replace = replace.substring(1);// 去掉头部的'/'
    }

    public static void execute(String[] paths) {
        if (paths != null) {
            // Reassigns the static array, so names passed in repeated calls accumulate.
            DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(DEFAULT_FILTER_FILES, paths);
        }
        final String[] filterFiles = DEFAULT_FILTER_FILES;
        // 获取需要处理的资源文件路径
        String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Exact, case-sensitive comparison with each direct entry name of the base
                // directory.
                for (String path : filterFiles) {// 如果文件名与filterFiles中的任何一个相同则返回false
                    if (path.equals(name))
                        return false;
                }
                return true;
            }
        });
        try {
            // Failures are logged and passed to IpuUtility.error rather than thrown from execute.
            createVersionFile(transPaths(targetPaths));
        } catch (Exception e) {
            log.error("Exception:", e);
            IpuUtility.error(e);
        }
    }

    /**
     * Cached after the first call. The path is the target path given to main, else the classpath
     * root with "WEB-INF/classes/" removed, so for a deployed webapp it becomes the web root, ending
     * in '/'. Both are decoded from their URLs.
     */
    private static String getBasePath() {
        if (BASE_PATH == null) {
            String classPath = TARGET_PATH != null ? new File(TARGET_PATH).toURI().getPath()
                    : URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath();
            BASE_PATH = classPath.replace("WEB-INF/classes/", "");
        }
        return BASE_PATH;
    }

    /**
     * 将目录转换成完整路径
     *
     * @param resPaths
     * @return
     */
    private static String[] transPaths(String[] resPaths) {
        String[] fullPaths = new String[resPaths.length];
        int len = resPaths.length;
        for (int i = 0; i < len; i++) {
            String resPath = getBasePath() + resPaths[i];
            fullPaths[i] = resPath;
        }
        return fullPaths;
    }

    /**
     * <p>
     * 递归获取需要需要处理的路径下文件的MD5信息<br>
     * 并生成存储MD5信息的文件res.version.properties,存放在基础路径下<br>
     *
     * @param paths 需要处理的路径
     * @throws java.lang.Exception
     */
    public static void createVersionFile(String[] paths) throws Exception {
        BufferedWriter mbw = null;
        try {
            String md5Path = getBasePath() + MD5_FILE_NAME;
            File md5File = new File(md5Path);
            // The file is created here, but its content is written only after both walks finish;
            // if a walk throws, nothing is written to it.
            if (!md5File.exists()) {
                md5File.createNewFile();
            }

            FileRecursion fileRecursion = new FileRecursion(fileOperation);
            for (String path : paths) {
                fileRecursion.recursion(path);
            }

            // Files under encrypt go through a separate operation whose fileFliter accepts every
            // name, because the top-level filter keeps that directory out of the normal walk.
            fileRecursion = new FileRecursion(encryptFileOperation);
            fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

            // Opening the FileWriter truncates any previous content, so the file holds exactly the
            // entries now in pro.
            mbw = new BufferedWriter(new FileWriter(md5File));
            pro.store(mbw, "资源文件的版本控制");
        } finally {
            if (mbw != null) {
                try {
                    mbw.close();
                } catch (IOException e) {
                    log.error("Exception:", e);
                }
            }
        }
    }

    /**
     * md5文件
     *
     * @param file
     * @throws java.lang.Exception
     */
    static void md5File(File file) throws Exception {
        // Worked example on Windows: with replace "C:/app/", the file C:\app\js\a.js becomes
        // "C:/app/js/a.js" and then the key "js/a.js".
        String keyPath = file.toString().replace("\\", "/").replace(replace, "");
        String md5 = MD5.hexDigestByFile(file);
        pro.put(keyPath, md5);
    }


    /**
     * 普通的文件处理操作<br>
     */
    static BasicFileOperation fileOperation = new BasicFileOperation() {
        /**
         * 文件夹过滤
         */
        private String[] dirFilters = new String[]{"CVS", ".svn"};
        /**
         * 文件后缀名过滤
         */
        private String[] suffixFilters = new String[]{".html"};
        /**
         * 文件加密标记
         */
        private String fileEncrypt;

        {
            // If reading the setting throws, fileEncrypt stays null and the .html suffix filter
            // stays off.
            try {
                // 判断配置文件是否加密
                fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
            } catch (Exception e) {
                log.error("Exception:", e);
            }
        }

        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        public boolean fileFliter(File dir, String name) {
            if ("true".equals(isDebug)) {
                log.debug(dir + File.separator + name);
            }
            // When fileEncrypt is "true", names ending in .html are rejected, for example
            // index.html.
            if ("true".equals(fileEncrypt)) {// 启用配置文件加密
                for (String filter : suffixFilters) {
                    if (name.endsWith(filter))
                        return false;
                }
            }

            // This applies whatever the encryption setting, so names such as .gitignore are never
            // hashed through this operation.
            if (name.startsWith("."))// 屏蔽掉文件名为.开头的文件
                return false;

            return true;
        }

        public boolean dirFliter(File dir, String name) {
            // Only directories named exactly CVS or .svn are rejected.
            for (String filter : dirFilters) {
                if (name.equals(filter))
                    return false;
            }
            return true;
        }
    };

    /**
     * 加密文件操作<br>
     */
    static BasicFileOperation encryptFileOperation = new BasicFileOperation() {
        /**
         * 文件md5处理
         */
        public void fileDo(File file) throws Exception {
            md5File(file);
        }

        /**
         * 文件过滤
         */
        public boolean fileFliter(File dir, String name) {
            return true;
        }
    };

    static {
        // Runs once when the class is initialised and only logs the working directory; it does not
        // affect the paths used.
        String path = System.getProperty("user.dir");
        log.debug("&&&&&&&&&&&&&&System.getProperty(\"user.dir\")=" + path);
    }
}
