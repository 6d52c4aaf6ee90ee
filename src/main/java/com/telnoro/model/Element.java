/*
 * Holds one parsed protocol item (id, type, optional tag, raw bytes), as built by Parser and
 * routed by Dispatcher.
 */
package com.telnoro.model;

public class Element {
	private String id = null;
	private String type = null;
	private String tag = null;
	private byte[] data = null;

	public Element(String id, String type, String tag, byte[] data) {
		this.id = id;
		this.type = type;
		this.tag = tag;
		this.data = data;
	}

	public String id() {
		return id;
	}

	public String type() {
		return type;
	}

	public String tag() {
		return tag;
	}

	public byte[] data() {
		return data;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public String dataAsString() {
		return new String(data());
	}

	/**
	 * OK and ER in any letter case are acknowledgements.
	 */
	public boolean isACK() {
		return (type != null && (type.equalsIgnoreCase("OK") || type.equalsIgnoreCase("ER")));
	}

}
