/*
 * Lets json-lib fill beans from snake_case JSON by renaming each key to camel case and then
 * handing it to json-lib's default strategy.
 */
package com.talvevo.common;

import net.sf.json.JSONException;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertySetStrategy;

/**
 * 属性设置策略：JSON属性名按照JAVA的大小写转换后设置，如 access_token 设置为 accessToken
 */
public class JavaPropertySetStrategy extends PropertySetStrategy {

	public static final JavaPropertySetStrategy INSTANCE = new JavaPropertySetStrategy();

	@Override
	public void setProperty(Object bean, String key, Object value) throws JSONException {
		setProperty(bean, key, value, new JsonConfig());
	}

	@Override
	public void setProperty(Object bean, String key, Object value, JsonConfig jsonConfig) throws JSONException {
		PropertySetStrategy.DEFAULT.setProperty(bean, toJavaName(key), value, jsonConfig);
	}

	/**
	 * Drops every underscore and uppercases the character after it, unless nothing has been
	 * written yet: "access_token" gives "accessToken", "_id" gives "id" and "a__b" gives "aB".
	 */
	private static String toJavaName(String key) {
		StringBuilder name = new StringBuilder();
		boolean upper = false;
		for (char c : key.toCharArray()) {
			if (c == '_') {
				upper = name.length() > 0;
			} else {
				name.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return name.toString();
	}
}
