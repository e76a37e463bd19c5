/*
 * Thin wrapper around an Apache HttpClient response. It exposes the body as UTF-8 text, a
 * status-200 check and the value of the first Set-Cookie header.
 */
package com.talvevo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
* 一个简单包装了 {@link CloseableHttpResponse} 的类
*
*/
public class JITHttpResponse implements Serializable {

	private static final long serialVersionUID = -4416676811314331644L;

	protected CloseableHttpResponse httpResponse;

	/**
	 * 构造器
	 * 
	 * @param httpResponse
	 *            {@link CloseableHttpResponse}
	 */
	public JITHttpResponse(CloseableHttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}
	
	/**
	 * 返回被包装的 {@link CloseableHttpResponse}
	 */
	public CloseableHttpResponse httpResponse(){
		return httpResponse;
	}
	
	/**
	 * 以字符串形式返回Response Body，编码使用UTF-8
	 */
	public String responseAsString() {
		ByteArrayOutputStream	baos = new ByteArrayOutputStream();
		try {
			// The whole entity is copied into memory. A streamed entity may not be repeatable, so
			// the body should be read once.
			httpResponse.getEntity().writeTo(baos);
			return new String(baos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			// IOException is rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * 判断响应请求状态是否为200
	 */
	public boolean isResponse200() {
		if(httpResponse.getStatusLine().getStatusCode() == 200) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取该Response Header中的Cookie属性
	 */
	public String getCookie() {
		String cookie = "";
		Header[] head = httpResponse.getAllHeaders();
		for(Header h:head) {
			// Header names are compared case-insensitively. Only the first Set-Cookie is kept, and
			// an empty string means there was none.
			if("set-cookie".equals(h.getName().toLowerCase())) {
				cookie = h.getValue();
				break;
			}
		}
		return cookie;
	}

}
