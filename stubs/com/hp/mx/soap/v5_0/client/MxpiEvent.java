package com.hp.mx.soap.v5_0.client;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.client.MxpiEvent: an event of the stand-in's events file; its short
 * description is its event type.
 */
public class MxpiEvent {
	private final String	shortDescription;

	MxpiEvent(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getShortDescription() {
		return	shortDescription;
	}
}
