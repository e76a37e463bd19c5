/*
 * Holds the answer from the token endpoint, with accessToken on success or error and
 * errorDescription on failure, each filled by property name.
 */
package com.talvevo.dto;

/**
 * UIAS令牌接口(oauth/token)返回的令牌或错误信息
 */
public class AccessTokenDto {

	private String accessToken;

	private String error;

	private String errorDescription;

	/**
	 * 是否返回了错误信息
	 */
	public boolean error() {
		// Both null and an empty string count as no error.
		return error != null && !"".equals(error);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
