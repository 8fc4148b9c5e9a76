/*
 * Carries the outcome of assigning an RFID code: a flag for whether it was assigned, and a user
 * name string, both read and written through plain accessors.
 */
package com.zalreria.antterminal.communication.results;

public class AssignRfidResult {
	private boolean Assigned;
	private String ExistingUserName;

	public boolean isAssigned() {
		return Assigned;
	}

	public void setAssigned(boolean assigned) {
		Assigned = assigned;
	}

	public String getExistingUserName() {
		return ExistingUserName;
	}

	public void setExistingUserName(String existingUserName) {
		ExistingUserName = existingUserName;
	}
}
