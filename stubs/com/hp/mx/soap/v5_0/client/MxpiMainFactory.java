package com.hp.mx.soap.v5_0.client;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.client.MxpiMainFactory: makes the partner library. Like a SOAP
 * proxy it connects to nothing yet, so it is made whether SIM is there or not (see MxpiPartnerLibrary).
 */
public class MxpiMainFactory {
	public static Object create(int option, String host, int port, boolean flag) throws Exception {
		return	new MxpiPartnerLibrary();
	}
}
