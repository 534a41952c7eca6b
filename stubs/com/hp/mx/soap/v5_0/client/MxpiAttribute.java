package com.hp.mx.soap.v5_0.client;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.client.MxpiAttribute: a node attribute, name and value.
 */
public class MxpiAttribute {
	private String	name;
	private String	value;

	public MxpiAttribute() {
	}

	MxpiAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return	name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return	value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
