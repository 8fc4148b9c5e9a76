/*
 * Serializable holder for a list of UserRfidPermission entries. The list is null until setUsers
 * stores the reference it is given.
 */
package com.zalreria.antterminal.communication.results;

import java.io.Serializable;
import java.util.List;

public class RfidSectionResult implements Serializable{
	private static final long serialVersionUID = 8620242453579078624L;
	private List<UserRfidPermission> Users;

	public List<UserRfidPermission> getUsers() {
		return Users;
	}

	public void setUsers(List<UserRfidPermission> users) {
		Users = users;
	}
}
