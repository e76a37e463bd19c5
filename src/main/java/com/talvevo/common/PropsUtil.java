/*
 * Loads a per-application key properties file from a configured directory into a plain string map.
 * parseProps derives the file name from appCode, has checkInsideBase confirm that the resolved
 * file stays in the base directory, and then copies every property into a HashMap.
 */
package com.talvevo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 配置文件解析
 *
 */
public class PropsUtil {

	public static Map<String, String> parseProps(String UIASFilePath, String appCode) throws Exception {
		Map<String, String> keyMap = new HashMap<String, String>();
		Properties pros = new Properties();
		// For example, appCode "demo" gives UIASKey_demo.properties, and an empty appCode falls
		// back to UIASKey.properties.
		String keyFileName="UIASKey_"+appCode+".properties";
		if ("".equals(appCode)) {
			keyFileName="UIASKey.properties";
		}
		// UIASFilePath is concatenated directly, so it must already end with a path separator.
		String fileName=UIASFilePath+keyFileName;
		
		InputStream in = null;
		try {
			checkInsideBase(UIASFilePath, fileName, keyFileName);
			in = new FileInputStream(fileName);
			pros.load(in);
			in.close();
			in = null;
			Iterator<Object> iter = pros.keySet().iterator();
			while (iter.hasNext()) {
				String key = String.valueOf(iter.next());
				keyMap.put(key, pros.getProperty(key));
			}
			return keyMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if (in != null) {
				try {
					in.close();
					in=null;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
			pros=null;
		}
	}

	private static void checkInsideBase(String UIASFilePath, String fileName, String keyFileName) throws Exception {
		File file = new File(fileName);
		File baseDir = new File(UIASFilePath + "UIASKey.properties").getCanonicalFile().getParentFile();
		File targetDir = file.getCanonicalFile().getParentFile();
		// Canonical paths resolve ".." and links. An appCode that carries separators changes the
		// file name or the parent directory, so it is rejected.
		if (!keyFileName.equals(file.getName()) || baseDir == null || !baseDir.equals(targetDir)) {
			throw new IllegalArgumentException("Invalid appCode: " + keyFileName);
		}
	}
}
