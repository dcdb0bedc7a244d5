/*
 * Returns stored reply text for the current data action, taken from a classpath properties file
 * that is loaded once when the class initialises.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.servlet.ServletManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.IDataset;
import com.ailk.common.data.impl.DataMap;
import com.ailk.common.data.impl.DatasetList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 模拟环境
 * 
 */
public class SimulatedBean {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(SimulatedBean.class);
	/**
	 * Shared by all instances. It stays empty when the file is absent or unreadable, because the
	 * static block swallows every exception.
	 */
	private static final Properties result = new Properties();
	private final static String path = "server-data-result.txt";

	static {
		try (InputStream inputStream = SimulatedBean.class.getClassLoader().getResourceAsStream(path)) {
			// The charset comes from the encode setting in MobileConfig, and the file is read as
			// text in that encoding.
			String encode = MobileConfig.getValue("encode");
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, encode));
			result.load(bf);
		} catch (Exception e) {
			// 可无此文件
		}
	}

	/**
	 * 获取服务返回结果<br>
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IData invoke(IData param) throws Exception {
		if (ServletManager.getDataAction() == null) {
			return null;
		}
		// The data action is the property key. An action with no entry gives the text {} to
		// DataMap, and invokes falls back to [] for DatasetList in the same way.
		return new DataMap(result.getProperty(ServletManager.getDataAction(), "{}"));
	}

	/**
	 * 获取服务返回结果数组<br>
	 * 
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public IDataset invokes(IData param) throws Exception {
		if (ServletManager.getDataAction() == null) {
			return null;
		}
		return new DatasetList(result.getProperty(ServletManager.getDataAction(), "[]"));
	}
}
