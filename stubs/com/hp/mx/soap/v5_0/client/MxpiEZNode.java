package com.hp.mx.soap.v5_0.client;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.client.MxpiEZNode: a node, its host name and attributes.
 */
public class MxpiEZNode {
	private final String	hostname;
	private MxpiAttribute[]	attributes;

	MxpiEZNode(String hostname, MxpiAttribute[] attributes) {
		this.hostname = hostname;
		this.attributes = attributes;
	}

	public String getHostname() {
		return	hostname;
	}

	public MxpiAttribute[] getAttributes() {
		return	attributes;
	}

	public void setAttributes(MxpiAttribute[] attributes) {
		this.attributes = attributes;
	}
}
