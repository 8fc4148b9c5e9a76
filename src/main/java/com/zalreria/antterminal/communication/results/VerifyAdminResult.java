/*
 * Exposes a single admin flag through a getter only; no setter is defined.
 */
package com.zalreria.antterminal.communication.results;

public class VerifyAdminResult {
	private boolean Admin;

	public boolean isAdmin() {
		return Admin;
	}
}
