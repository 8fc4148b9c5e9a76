/*
 * Serializable pair of a company name and a numeric id, both set only by the constructor and
 * afterwards only readable.
 */
package com.zalreria.antterminal.communication.results;

import java.io.Serializable;

public class Company implements Serializable {
	private static final long serialVersionUID = -4579281310666775987L;
	private String Name;
	private long Id;

	public Company(String name, long id) {
		Name = name;
		Id = id;
	}

	public String getName() {
		return Name;
	}

	public long getId() {
		return Id;
	}

}
