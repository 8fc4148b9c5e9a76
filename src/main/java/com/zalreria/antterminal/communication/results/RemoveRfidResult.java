/*
 * Carries one success flag for an RFID removal request.
 */
package com.zalreria.antterminal.communication.results;

public class RemoveRfidResult {
	private boolean Success;

	public boolean isSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		Success = success;
	}
}
