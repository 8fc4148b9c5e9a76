/*
 * Serializable row describing one user's RFID state: a name, a numeric id, whether RFID is in use,
 * and two RFID code strings. Every field is mutable through plain getters and setters, with no
 * validation.
 */
package com.zalreria.antterminal.communication.results;

import java.io.Serializable;

public class UserRfidPermission implements Serializable {
	private static final long serialVersionUID = -4240465823754499034L;
	
	private String UserName;
	private long UserId;
	private boolean UsingRfid;
	private String RfidCode;
	/**
	 * A second code slot stored independently of RfidCode. Nothing here links the two codes or
	 * compares them.
	 */
	private String RfidCode2;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public long getUserId() {
		return UserId;
	}

	public void setUserId(long userId) {
		UserId = userId;
	}

	public boolean isUsingRfid() {
		return UsingRfid;
	}

	public void setUsingRfid(boolean usingRfid) {
		UsingRfid = usingRfid;
	}

	public String getRfidCode() {
		return RfidCode;
	}

	public void setRfidCode(String rfidCode) {
		RfidCode = rfidCode;
	}

	public String getRfidCode2() {
		return RfidCode2;
	}

	public void setRfidCode2(String rfidCode2) {
		RfidCode2 = rfidCode2;
	}

}
