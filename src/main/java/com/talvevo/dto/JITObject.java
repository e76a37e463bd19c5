/*
 * Adds no behavior to HashMap; it only gives the map its own type.
 */
package com.talvevo.dto;

import java.util.HashMap;

/**
 * UIAS接口返回的通用对象，属性名按照JAVA的大小写保存，如 error_description 保存为 errorDescription
 */
public class JITObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
