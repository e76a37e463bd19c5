/*
 * Generic counterpart of AccessTokenResponseHandler that fills a JITObject. It uses the decrypting
 * parse on status 200 and the error parse otherwise.
 */
package com.talvevo.servlet;

import com.talvevo.dto.JITObject;
import com.talvevo.http.JITHttpResponse;

/**
 * 通用对象返回
 * AbstractResponseHandler的特殊返回实现
 *
 */
public class JITResponseHandler extends AbstractResponseHandler<JITObject>{

	private JITObject obj=null;
	
	@Override
	public void handleResponse(JITHttpResponse response, String UIASFilePath, String decrypto) {
		if(response.isResponse200()) {
			obj = responseToDto(response, new JITObject(),UIASFilePath, decrypto);
		}else {
			obj = responseToErrorDto(response, new JITObject());
		}
	}
	
	/**
	 * Null until handleResponse runs.
	 */
	public JITObject getObj() {
		return obj;
	}
}
