/*
 * Builds res.version.properties at the webapp root, mapping each resource's root-relative path to
 * the MD5 of its contents. main takes a bar-separated list of top-level names to skip and a debug
 * flag. execute lists the root's top level without those names, and createVersionFile walks those
 * entries with fileOperation and then the encrypt folder with encryptFileOperation. Both
 * operations call md5File, which records entries into the static Properties pro, and the collected
 * entries are finally written to the version file. The root is computed once into BASE_PATH, and
 * replace is a copy of it adjusted for Windows paths.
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

/**
 * res.version.properties生成工具
 * 
 * @Title: res.version.properties生成
 */
public class VersionTool {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(VersionTool.class);

    // 版本文件名称
    private static final String MD5_FILE_NAME = "res.version.properties";
    // 加密文件存放相对路径
    private static final String ENCRYPT_DIR = "encrypt";
    // 默认过滤文件名单
    private static String[] DEFAULT_FILTER_FILES = new String[] {MD5_FILE_NAME, ENCRYPT_DIR, "WEB-INF", "META-INF"};

    // 版本文件操作类
    static BasicFileOperation fileOperation;
    // 加密文件操作类
    static BasicFileOperation encryptFileOperation;

    /**
     * Declared before replace because static initializers run in text order. Otherwise this null
     * would overwrite the value getBasePath stores.
     */
    private static String BASE_PATH = null;

    /**
     * Shared by both operations and never cleared, so repeated runs in one process add to earlier
     * entries.
     */
    private static Properties pro = new Properties();

    private static String replace = getBasePath();

    // 是否进行debug
    private static String isDebug;

    static {
        // An os.name containing "win", in any case, counts as Windows.
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
        if (isWin) {// Windows下路径起始带斜杠，如/D:/...，需去掉
            replace = replace.substring(1);
        }
        // Filter for the main walk: it skips .html files when encryption is on, names starting
        // with a dot, and the CVS and .svn folders.
        fileOperation = new BasicFileOperation() {
            // 过滤文件夹名单
            private String[] dirFilters = {"CVS", ".svn"};
            // 加密的文件后缀
            private String[] suffixFilters = {".html"};
            // 是否进行文件加密
            private String fileEncrypt;

            {
                try {
                    // If the lookup throws, fileEncrypt stays null and .html files are counted
                    // like any other file.
                    fileEncrypt = MobileConfig.getValue("fileEncrypt", "false");
                } catch (Exception e) {
                    log.error("Exception:", e);
                }
            }

            @Override
            public void fileDo(File file) throws Exception {
                md5File(file);
            }

            @Override
            public boolean fileFliter(File dir, String name) {
                if ("true".equals(isDebug)) {
                    log.debug(dir + File.separator + name);
                }
                // 如果进行加密
                if ("true".equals(fileEncrypt)) {
                    // 需要加密的文件不计入版本文件
                    for (String filter : suffixFilters) {
                        // Plain .html files are left out because their encrypted copies are
                        // counted under encrypt instead.
                        if (name.endsWith(filter)) {
                            return false;
                        }
                    }
                }
                // 如果是以.开头则直接过滤
                if (name.startsWith(".")) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean dirFliter(File dir, String name) {
                for (String filter : dirFilters) {
                    if (name.equals(filter)) {
                        return false;
                    }
                }
                return true;
            }

        };

        // Accepts every file under encrypt, so each encrypted copy gets an entry keyed like
        // encrypt/page/a.html.
        encryptFileOperation = new BasicFileOperation() {

            @Override
            public void fileDo(File file) throws Exception {
                md5File(file);
            }

            @Override
            public boolean fileFliter(File dir, String name) {
                return true;
            }
        };
    }

    /**
     * 传入参数来过滤或指定操作的文件夹
     * 
     * @param paths
     */
    public static void execute(final String[] paths) {
        if (paths != null) {
            DEFAULT_FILTER_FILES = StringUtil.mergeStringArray(DEFAULT_FILTER_FILES, paths);
        }

        final String[] filterFiles = DEFAULT_FILTER_FILES;
        String[] targetPaths = new File(getBasePath()).list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // 通过filterFiles注入的过滤文件（夹）从源头就过滤
                for (String path : filterFiles) {
                    if (path.equals(name)) {
                        return false;
                    }
                }
                return true;
            }
        });

        try {
            // 生成资源文件版本文件
            createVersionFile(transPaths(targetPaths));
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
    private static String getBasePath() {
        if (BASE_PATH == null) {
            String classPath = URI.create(Thread.currentThread().getContextClassLoader().getResource("").toString()).getPath();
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
            String resPath = getBasePath() + resPaths[i];
            fullPaths[i] = resPath;
        }
        return fullPaths;
    }

    /**
     * 递归文件夹生成版本文件
     * 
     * @param paths
     * @throws Exception
     */
    public static void createVersionFile(String[] paths) throws Exception {
        BufferedWriter mbw = null;
        try {
            // 最终实际保存MD5的地址
            String md5Path = getBasePath() + MD5_FILE_NAME;
            File md5File = new File(md5Path);
            // 如果指定位置文件不存在则新建一个
            if (!md5File.exists()) {
                md5File.createNewFile();
            }
            // 迭代资源文件夹
            FileRecursion fileRecursion = new FileRecursion(fileOperation);
            for (String path : paths) {
                fileRecursion.recursion(path);
            }

            // 加入encrypt里面的版本
            fileRecursion = new FileRecursion(encryptFileOperation);
            fileRecursion.recursion(getBasePath() + ENCRYPT_DIR);

            // FileWriter truncates the file, so the stored properties replace its old content.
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
     * 计算文件的MD5并以相对路径为键记录到版本属性中
     * 
     * @param file
     * @throws Exception
     */
    static void md5File(File file) throws Exception {
        // 将路径分割符由\改为/
        String keyPath = file.toString().replace("\\", "/").replace(replace, "");
        String md5 = MD5.hexDigestByFile(file);

        // A later file with the same key overwrites the earlier digest.
        pro.put(keyPath, md5);
    }

    @NonJavaDoc
    public static void main(String[] args) {
        // 传过来的过滤路径 sample，aaa
        // 用|隔开
        String[] paths = null;
        // 参数少于2个则不处理
        if (args == null || args.length <= 1) {
            return;
        }
        // The bar is escaped because split takes a regular expression, so "sample|aaa" gives
        // sample and aaa.
        paths = args[0].split("\\|");
        // 是否调试模式
        isDebug = args[1];
        execute(paths);
    }

}
