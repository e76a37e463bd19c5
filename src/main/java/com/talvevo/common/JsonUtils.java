/*
 * Converts between JSON text and Java beans with the json-lib library. Each textToBean overload
 * builds a fresh JsonConfig whose root class is the runtime class of the sample instance and picks
 * a property-setting strategy. It then parses the text into a JSONObject and maps that onto a
 * bean. beanToText goes the other way.
 */
package com.talvevo.common;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertySetStrategy;

/**
 * 进行JSON转换工具类
 */
public abstract class JsonUtils {

	/**
	 * JSON转对象，属性命名按照JAVA的大小写转换
	 * @param jsonText - JSON文本            
	 * @param expectInstance - 一个实例，用以确定转换类型        
	 */
	public static <T> T textToBean(T expectInstance, String jsonText) {
		return textToBean(expectInstance, jsonText, JavaPropertySetStrategy.INSTANCE);
	}
	
	/**
	 * JSON转对象，属性命名按照指定的属性设置策略转换
	 * @param jsonText - JSON文本            
	 * @param expectInstance - 一个实例，用以确定转换类型        
	 * @param propertySetStrategy - 属性设置策略
	 */
	public static <T>  T textToBean(T expectInstance, String jsonText, PropertySetStrategy propertySetStrategy) {
		JsonConfig jsonConfig = new JsonConfig();
		// Only the sample's class is used; the sample itself is not filled, and json-lib returns a
		// newly built instance.
		jsonConfig.setRootClass(expectInstance.getClass());
		jsonConfig.setPropertySetStrategy(propertySetStrategy);
		JSONObject jsonObject = JSONObject.fromObject(jsonText);
        
		return (T) JSONObject.toBean(jsonObject, jsonConfig);
	}
	
	/**
	 * 指定属性命名转换方法，将JSON文本转换为对象
	 * @param jsonText - JSON文本            
	 * @param expectInstance - 一个实例，用以确定转换类型   
	 * @param jsonConfigurer - 属性命名转换方法      
	 */
	public static <T> T textToBean(T expectInstance, String jsonText, CustomJsonConfigurer jsonConfigurer) {
		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.setRootClass(expectInstance.getClass());
		jsonConfig.setPropertySetStrategy(JavaPropertySetStrategy.INSTANCE);
		// The configurer runs after the default strategy is set, so it can replace that strategy
		// or add other settings.
		jsonConfigurer.config(jsonConfig);
		
		JSONObject jsonObject = JSONObject.fromObject(jsonText);
        return (T) JSONObject.toBean(jsonObject, jsonConfig);
	}
	
	
	/**
	 * 对象转JSON
	 * @param object - 对象
	 * @return JSON文本   
	 */
	public static <T> String beanToText(T object) {
		JSONObject jsonObject = JSONObject.fromObject(object);
		return jsonObject.toString();
	}
	
	private JsonUtils() {
	}
}
