/*
 * Serializable result of checking a terminal code: the matched UserInfo and an integer result
 * code.
 */
package com.zalreria.antterminal.communication.results;

import com.zalreria.antterminal.Enums.UserTermCodeResult;

import java.io.Serializable;

public class TermCodeResult implements Serializable {

	private static final long serialVersionUID = -2733692874771185723L;
	private com.zalreria.antterminal.communication.models.UserInfo UserInfo;
	private int Result;

	public com.zalreria.antterminal.communication.models.UserInfo getUserInfo() {
		return UserInfo;
	}

	public void setUserInfo(
			com.zalreria.antterminal.communication.models.UserInfo userInfo) {
		UserInfo = userInfo;
	}

	public UserTermCodeResult getResult() {
		return UserTermCodeResult.getEnum(Result);
	}

	/**
	 * Stores the raw int. getResult converts it through UserTermCodeResult.getEnum each time it is
	 * read, so no enum value is cached.
	 */
	public void setResult(int result) {
		Result = result;
	}

}
