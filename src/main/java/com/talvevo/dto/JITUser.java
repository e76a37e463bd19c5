/*
 * A bean for the user-info answer, with userId and userName on success or error and
 * errorDescription on failure, each set through its setter by name.
 */
package com.talvevo.dto;

/**
 * UIAS用户信息接口(unity/user_info)返回的用户或错误信息
 */
public class JITUser {

	private String userId;

	private String userName;

	private String error;

	private String errorDescription;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
