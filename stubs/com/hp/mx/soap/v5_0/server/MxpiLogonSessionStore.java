package com.hp.mx.soap.v5_0.server;

import com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary;

import java.io.IOException;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.server.MxpiLogonSessionStore: the logon session of a token, from
 * the users file of the stand-in directory (formats: client.MxpiPartnerLibrary).
 */
public class MxpiLogonSessionStore {
	private static final MxpiLogonSessionStore	store = new MxpiLogonSessionStore();

	public static MxpiLogonSessionStore getStore() {
		return	store;
	}

	public MxpiLogonSession getLogonSession(String token) throws IOException {
		return	new MxpiLogonSession(MxpiPartnerLibrary.user(token) != null);
	}
}
