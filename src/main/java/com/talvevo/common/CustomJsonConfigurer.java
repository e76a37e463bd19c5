/*
 * Callback that lets callers adjust the JsonConfig used by JsonUtils.textToBean.
 */
package com.talvevo.common;

import net.sf.json.JsonConfig;

/**
 * 配置JSON转换对象
 */
public interface CustomJsonConfigurer {
	
	void config(JsonConfig jsonConfig);

}
