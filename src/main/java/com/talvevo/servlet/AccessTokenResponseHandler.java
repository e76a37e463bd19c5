/*
 * Turns a token-endpoint response into an AccessTokenDto and keeps the result for
 * getAccessTokenDto. It uses the base class's decrypting parse on status 200 and its error parse
 * otherwise.
 */
package com.talvevo.servlet;

import com.talvevo.dto.AccessTokenDto;
import com.talvevo.http.JITHttpResponse;

/**
 * 使用应用于服务进行身份认证
 * AbstractResponseHandler的特殊返回实现
 *
 */
public class AccessTokenResponseHandler extends AbstractResponseHandler<AccessTokenDto> {
	
	private AccessTokenDto accessTokenDto;
	
	@Override
	public void handleResponse(JITHttpResponse response, String UIASFilePath, String  decrypto) {
		if(response.isResponse200()) {
			//认证成功,二次解析密文
			accessTokenDto = responseToDto(response, new AccessTokenDto(),UIASFilePath, decrypto);
		}else {
			// 认证失败，解析返回具体错误信息
			accessTokenDto = responseToErrorDto(response, new AccessTokenDto());
		}
	}
	
	/**
	 * Returns null until handleResponse has run.
	 */
	public AccessTokenDto getAccessTokenDto() {
		return accessTokenDto;
	}

}
