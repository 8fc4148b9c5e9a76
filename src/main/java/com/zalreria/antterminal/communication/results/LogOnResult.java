/*
 * Holds a log-on reply: an admin flag, a status, a time string and a list of companies. The status
 * is stored as an int and converted through LogOnResultStatus in both directions. The time stays a
 * string until getTime parses it with CommonFunctions.parseDateTime on every call.
 */
package com.zalreria.antterminal.communication.results;

import com.zalreria.antterminal.Enums.LogOnResultStatus;
import com.zalreria.antterminal.communication.CommonFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogOnResult {

	private boolean UserIsAdmin;
	private int Status;
	private String Time;
	private List<Company> Companies;

	public LogOnResult() {
		// The list is created up front and has no setter, so callers add companies to the list
		// that getCompanies returns.
		Companies = new ArrayList<Company>();
	}

	public boolean isUserIsAdmin() {
		return UserIsAdmin;
	}

	public void setUserIsAdmin(boolean userIsAdmin) {
		UserIsAdmin = userIsAdmin;
	}

	public LogOnResultStatus getStatus() {
		return LogOnResultStatus.getStatus(Status);
	}

	public void setStatus(LogOnResultStatus status) {
		Status = status.getValue();
	}

	public List<Company> getCompanies() {
		return Companies;
	}

	public Date getTime() {
		return CommonFunctions.parseDateTime(Time);
	}

}
