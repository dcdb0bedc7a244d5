/*
 * Computes MD5 digests for the files under the web application root and stores them in
 * res.version.properties inside that root, keyed by path relative to the root. main takes a debug
 * flag and a '|'-separated list of extra top-level names to skip, then calls initWebappRoot. That
 * call must succeed before execute, because every path is built from WEBAPP_ROOT. execute keeps
 * the root's direct entries that are not named in the skip lists. createVersionFile walks them
 * with fileOperation and the encrypt directory with encryptFileOperation; both add entries through
 * md5File to the shared MD5_PRO table, which is stored at the end.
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
import com.ai.ipu.server.util.SpringBootUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

/**
 * 
 * @Description 获取web根目录下文件的md5
 */
public class VersionToolRest {

	private static final transient ILogger log = IpuLoggerFactory.createLogger(VersionToolRest.class);

	private static final String MD5_FILE_NAME = "res.version.properties";
    
    private static final String ENCRYPT_DIR = "encrypt";
    
    /**
     * 默认过滤的文件
     */
    private static String[] DEFAULT_FILTER_DIRS = new String[]{
    	MD5_FILE_NAME,
    	ENCRYPT_DIR,
    	"WEB-INF",
    	"META-INF"
    };
    /**
     * 自定义过滤的文件
     */
    private static String[] DEFINE_FILTER_DIRS;
     
    /**
     * 配置文件加密指定文件
     */
    private static final String[] SUFFIX_FILTERS = new String[]{".html"};
    /**
     * 不计算md5的文件夹
     */
    private static final String[] DIR_FILTERS = new String[]{"CVS",".svn"};
    /**
     * 以下的文件不计算md5
     */
    private static final String[] CONFIG_FILE = new String[]{"server-page.xml","server-data.xml","server-config.xml"};
    
    /**
     * web根目录路径
     */
    private static String WEBAPP_ROOT;
    /**
     * WEBAPP_ROOT in the form that md5File strips from file paths; on Windows the leading '/'
     * before the drive letter is removed.
     */
    private static String REPLACE_WEBAPP_ROOT;
    /**
     * Only the exact string "true" turns on logging of every name passed to fileFliter.
     */
    private static String IS_DEBUG;
    /**
     * Filled by md5File across both walks and never cleared, so a second run in the same JVM also
     * writes the earlier entries.
     */
    private static Properties MD5_PRO = new Properties();

    public static void execute() {  
        if (DEFINE_FILTER_DIRS != null) {
        	// Reassigns the static array, so each call made while custom names are set appends
        	// them again.
        	DEFAULT_FILTER_DIRS = StringUtil.mergeStringArray(DEFAULT_FILTER_DIRS, DEFINE_FILTER_DIRS);
        }  
        final String[] filterPaths = DEFAULT_FILTER_DIRS;  
        // 获取需要处理的资源文件路径  
        String[] targetPaths = new File(WEBAPP_ROOT).list(new FilenameFilter() {
            @Override  
            public boolean accept(File file, String name) {  
                // Exact match against the root's direct entry names only.
                for (String path : filterPaths) {// 如果文件名与filterPaths中的任何一个相同则返回false  
                    if (path.equals(name)) {  
                        return false;  
                    }  
                }  
                return true;  
            }  
        });  
        try {  
            // Errors are logged and passed to IpuUtility.error, not rethrown.
            createVersionFile(transPaths(targetPaths));  
        } catch (Exception e) {  
            log.error("Exception:", e);  
            IpuUtility.error(e);
        }  
    }  
    
    /**
     * 初始化web根目录路径
     */
    private static boolean initWebappRoot() {
        URL resourceUrl = Thread.currentThread().getContextClassLoader().getResource("");
        // Without a classpath root resource the root stays unset, and main then skips execute.
        if (resourceUrl == null) {
        	return false;
        }
        String classPath = URI.create(resourceUrl.toString()).getPath();
        // For example "/opt/tomcat/webapps/app/WEB-INF/classes/" becomes
        // "/opt/tomcat/webapps/app/"; a classpath without that segment instead has
        // SpringBootUtil.getWebRoot() appended.
        if (classPath.indexOf("WEB-INF/classes/") > 0) {
            WEBAPP_ROOT = classPath.replace("WEB-INF/classes/", ""); 
        } else {
    		WEBAPP_ROOT = classPath + SpringBootUtil.getWebRoot();
        }
        REPLACE_WEBAPP_ROOT = WEBAPP_ROOT;
        // On Windows the URI path looks like "/C:/app/", so the stripped form "C:/app/" matches
        // File.toString output once backslashes are converted.
        boolean isWin = System.getProperty("os.name").toLowerCase().indexOf("win") != -1;
		if (isWin) {
			REPLACE_WEBAPP_ROOT = REPLACE_WEBAPP_ROOT.substring(1);// 去掉头部的'/'
		}
		return true;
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
            String resPath = WEBAPP_ROOT + resPaths[i];  
            fullPaths[i] = resPath;  
        }  
        return fullPaths;  
    }
    
    /** 
     * <p> 
     * 递归获取需要需要处理的路径下文件的MD5信息<br> 
     * 并生成存储MD5信息的文件res.version.properties,存放在web根目录下<br> 
     *  
     * @param paths 需要处理的路径 
     * @throws Exception
     */  
    public static void createVersionFile(String[] paths) throws Exception {  
        BufferedWriter mbw = null;  
        try {  
            String md5Path = WEBAPP_ROOT + MD5_FILE_NAME;  
            File md5File = new File(md5Path);  
            if (!md5File.exists()) {  
                md5File.createNewFile();  
            } 
            // Hashing starts only after the version file exists; the version file itself is kept
            // out by the top-level skip list.
            FileRecursion fileRecursion = new FileRecursion(fileOperation);  
            for (String path : paths) {  
                fileRecursion.recursion(path);  
            }  
  
            // 对加密目录下的文件计算md5  
            fileRecursion = new FileRecursion(encryptFileOperation);  
            // The encrypt directory is kept out of the normal walk and hashed here with an
            // operation whose fileFliter accepts every name, so the CONFIG_FILE, .html and
            // dot-file rules do not apply inside it.
            fileRecursion.recursion(WEBAPP_ROOT + ENCRYPT_DIR);  
            // FileWriter truncates the file, so it ends up holding exactly the current MD5_PRO
            // entries; if either walk throws, this line is not reached.
            mbw = new BufferedWriter(new FileWriter(md5File));  
            MD5_PRO.store(mbw, "资源文件的版本控制");  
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
    
    @NonJavaDoc
    public static void main(String[] args) {
        log.debug("VersionToolRest begin.");  
        // Exactly two arguments are required: the debug flag first, then the skip list.
        if (args.length == 2) {  
            log.debug("args[0] = " + args[0]);  
            log.debug("args[1] = " + args[1]);  
            IS_DEBUG = args[0];  
            if (args[1] != null) {  
            	// For example "docs|tmp" yields {"docs", "tmp"}, which execute merges into the
            	// default skip list.
            	DEFINE_FILTER_DIRS = args[1].split("\\|");  
            }
            if (initWebappRoot()) {
            	execute();
            }
        } else {  
            log.error("VersionToolRest param size error.");  
        }  
    }  
  
    /** 
     * md5文件 
     *  
     * @param file 
     * @throws java.lang.Exception 
     */  
    static void md5File(File file) throws Exception {  
        // Worked example on Linux: with root "/srv/app/", the file /srv/app/js/a.js gets the key
        // "js/a.js".
        String keyPath = file.toString().replace("\\", "/").replace(REPLACE_WEBAPP_ROOT, "");  
        String md5 = MD5.hexDigestByFile(file);  
        MD5_PRO.put(keyPath, md5);  
    }  
    
    /** 
     * 普通的文件处理操作<br> 
     */  
    static BasicFileOperation fileOperation = new BasicFileOperation() {
    	
        private String isFileEncrypt; 
        
        {  
            try {  
                // If reading the setting throws, isFileEncrypt stays null and .html files are
                // hashed like any other file.
                isFileEncrypt = MobileConfig.getValue("fileEncrypt", "false");  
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
            if ("true".equals(IS_DEBUG)) {  
                log.debug(dir + File.separator + name);  
            } 
            
            // These names are rejected on the name alone, since the check ignores dir.
            for (String configFileName : CONFIG_FILE) {
            	if (name.equals(configFileName)) {
            		return false;
            	}
            }
            
            // Only the exact value "true" enables skipping names ending in .html.
            if ("true".equals(isFileEncrypt)) {// 启用配置文件加密
            	for (String filter : SUFFIX_FILTERS) {  
            		if (name.endsWith(filter)) {
            			return false;  
            		}  
            	}  
            }  
  
            if (name.startsWith(".")){// 屏蔽掉文件名为.开头的文件
            	return false;
            }
  
            return true;  
        }  
  
        @Override  
        public boolean dirFliter(File dir, String name) {  
            // Rejects only directories named exactly CVS or .svn.
            for (String filter : DIR_FILTERS) {  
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
        /* 
         * 文件md5处理 
         */  
        @Override  
        public void fileDo(File file) throws Exception {  
            md5File(file);  
        }  
  
        /* 
         * 文件过滤 
         */  
        @Override  
        public boolean fileFliter(File dir, String name) {  
            // No file name is rejected here, including names that start with '.'.
            return true;  
        }  
    };  
}
