/*
 * Base for handlers that turn UIAS responses into DTOs. For a success envelope, the result is
 * decrypted with the key of the appCode that the envelope itself names, then parsed into the given
 * dto. An error body is parsed into the dto as it is.
 */
package com.talvevo.servlet;

import com.talvevo.common.Decrypto;
import com.talvevo.common.JsonUtils;
import com.talvevo.http.HttpResponseHandler;
import com.talvevo.http.JITHttpResponse;

import net.sf.json.JSONObject;

/**
 * 把UIAS的响应转换为对象
 * 成功响应为 {"appCode": "...", "result": "密文"}，错误响应为 {"error": "...", "error_description": "..."}
 */
public abstract class AbstractResponseHandler<T> implements HttpResponseHandler {

	/**
	 * 成功响应：用appCode二次解析result后转为对象
	 */
	protected T responseToDto(JITHttpResponse response, T dto, String UIASFilePath, String decrypto) {
		JSONObject envelope = JSONObject.fromObject(response.responseAsString());
		try {
			String text = Decrypto.parseUIAS(envelope.getString("result"), envelope.getString("appCode"), UIASFilePath, decrypto);
			return JsonUtils.textToBean(dto, text);
		} catch (Exception e) {
			// Every failure, including a missing appCode or result field, is rethrown as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 错误响应：直接转为对象
	 */
	protected T responseToErrorDto(JITHttpResponse response, T dto) {
		return JsonUtils.textToBean(dto, response.responseAsString());
	}
}
