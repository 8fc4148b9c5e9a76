/*
 * Holds a time as an unparsed string, with plain accessors.
 */
package com.zalreria.antterminal.communication.results;

public class ServerTime {
	private String Time;

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

}
