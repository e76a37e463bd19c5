/*
 * Contract for processing a wrapped HTTP response, given the configuration directory path and
 * decrypto.
 */
package com.talvevo.http;

/**
* 处理HTTP响应, UIAS具体约定处理方式
*
*/
public interface HttpResponseHandler {

	public void handleResponse(JITHttpResponse response, String UIASFilePath, String decrypto);
}
