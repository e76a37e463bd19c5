/*
 * Sends one request to a fixed URL using the name-value parameters added so far. It creates a
 * fresh HttpClient for the call, passes the wrapped response to an HttpResponseHandler, and closes
 * the response and then the client. Parameters must be added before execute and stay in the list,
 * so a second execute sends them again along with any added since.
 */
package com.talvevo.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
* 向UIAS发送请求，并把响应交给 {@link HttpResponseHandler} 处理
*
*/
public class HttpClientExecutor {

	private static final String CHARSET = "UTF-8";

	private final String url;

	private final List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

	public HttpClientExecutor(String url) {
		this.url = url;
	}

	public void addRequestParam(String name, String value) {
		requestParams.add(new BasicNameValuePair(name, value));
	}

	/**
	 * 发送请求
	 * @param handler - 响应处理
	 * @param method - "post"以表单发送参数，"get"以查询串发送参数
	 * @param UIASFilePath - 应用配置文件存放的路径
	 * @param decrypto - 是否解密
	 */
	public void execute(HttpResponseHandler handler, String method, String UIASFilePath, String decrypto) throws Exception {
		HttpUriRequest request;
		// Any other method, in any case and including null, is sent as GET with the parameters
		// appended to the URL's query string.
		if ("post".equalsIgnoreCase(method)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(requestParams, CHARSET));
			request = post;
		} else {
			request = new HttpGet(new URIBuilder(url).addParameters(requestParams).build());
		}
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			JITHttpResponse response = new JITHttpResponse(client.execute(request));
			try {
				handler.handleResponse(response, UIASFilePath, decrypto);
			} finally {
				// The handler has to finish reading the body before it returns, because the
				// response is closed here.
				response.httpResponse().close();
			}
		} finally {
			client.close();
		}
	}
}
