/*
 * Serializable value object holding one user's identity, credentials and balance figures, set and
 * read through plain getters and setters with no checks. TerminalCommunication gets it from
 * TbUser.getUserByPass for offline lookups and places it in a TermCodeResult.
 */
package com.zalreria.antterminal.communication.models;

import java.io.Serializable;

/*Holds info about user*/

public class UserInfo  implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized copies be read back after compatible changes to the
	 * fields.
	 */
	private static final long serialVersionUID = -450044994800780691L;
	/**
	 * Defaults to 0. The offline lookup in TerminalCommunication reports a found user as Ok only
	 * when this is above 0, so a user left at 0 gets neither state.
	 */
	private long UserId;
	private String UserName;
	private boolean IsAdmin;	
	private String Saldo;
	private String PayTime;
	/**
	 * This field and the other two decimal fields start at -1 rather than 0, so a value never set
	 * reads back as -1.
	 */
	private double RemainedTimeoff = -1;
	private String LastEventName;
	private int LastEventType;
	private double SaldoDecimal = -1;
	private String RFid;
	private String Pass;
	private String MonthSaldo;
	private double MonthSaldoDecimal = -1;

	
	/**********************GETTERS AND SETTERS*********************/
	public long getUserId() {
		return UserId;
	}
	public void setUserId(long userId) {
		this.UserId = userId;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		this.UserName = userName;
	}
	public boolean isIsAdmin() {
		return IsAdmin;
	}
	public void setIsAdmin(boolean isAdmin) {
		this.IsAdmin = isAdmin;
	}
	public String getSaldo() {
		return Saldo;
	}
	public void setSaldo(String saldo) {
		Saldo = saldo;
	}
	public String getPayTime() {
		return PayTime;
	}
	public void setPayTime(String payTime) {
		PayTime = payTime;
	}
	public double getRemainedTimeoff() {
		return RemainedTimeoff;
	}
	public void setRemainedTimeoff(double remainedTimeoff) {
		RemainedTimeoff = remainedTimeoff;
	}
	public String getLastEventName() {
		return LastEventName;
	}
	public void setLastEventName(String lastEventName) {
		LastEventName = lastEventName;
	}
	public int getLastEventType() {
		return LastEventType;
	}
	public void setLastEventType(int lastEventType) {
		LastEventType = lastEventType;
	}
	public double getSaldoDecimal() {
		return SaldoDecimal;
	}
	public void setSaldoDecimal(double saldoDecimal) {
		SaldoDecimal = saldoDecimal;
	}
	public String getRFid() {
		return RFid;
	}
	public void setRFid(String rFid) {
		this.RFid = rFid;
	}
	public String getPass() {
		return Pass;
	}
	public void setPass(String pass) {
		this.Pass = pass;
	}
	public String getMonthSaldo() {
		return MonthSaldo;
	}
	public void setMonthSaldo(String monthSaldo) {
		this.MonthSaldo = monthSaldo;
	}
	public double getMonthSaldoDecimal() {
		return MonthSaldoDecimal;
	}
	public void setMonthSaldoDecimal(double monthSaldoDecimal) {
		this.MonthSaldoDecimal = monthSaldoDecimal;
	}
	
}
