/*
 * Turns a user-info HTTP reply into a JITUser, decoding a status-200 reply with the config path
 * and decrypt flag, and building an error object from any other status.
 */
package com.talvevo.servlet;

import com.talvevo.dto.JITUser;
import com.talvevo.http.JITHttpResponse;

/**
 * 向UNITY发送请求 用来处理 返回的json转为DO
 */
public class UserDtoResponseHandler extends AbstractResponseHandler<JITUser>{
	private JITUser jitUser;
	@Override
	public void handleResponse(JITHttpResponse response,String UIASFilePath,String decrypto){
		if(response.isResponse200()){
			jitUser = responseToDto(response,new JITUser(),UIASFilePath,decrypto);
		}else{
			jitUser = responseToErrorDto(response,new JITUser());
		}
		
	}
	/**
	 * Returns null until handleResponse has run.
	 */
	public JITUser getJitUser(){
		return this.jitUser;
	}
	
}
