package com.hp.mx.soap.v5_0.server;

import com.hp.mx.soap.v5_0.client.MxpiPartnerLibrary;

import java.util.Arrays;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.server.MxpiMain, the SIM API inside SIM's servlet container.
 * It answers from the users file of the stand-in directory (formats: client.MxpiPartnerLibrary); without that
 * directory it cannot be made, as outside SIM.
 */
public class MxpiMain {
	public MxpiMain() throws Exception {
		MxpiPartnerLibrary.dir();
	}

	public boolean isValidLogonToken(String token) throws Exception {
		return	MxpiPartnerLibrary.user(token) != null;
	}

	/* any URL is valid with a valid token */
	public boolean isValidURL(String token, String url) throws Exception {
		return	isValidLogonToken(token);
	}

	/* the user's tools hold for every node */
	public boolean isAuthorizedForTool(String token, String tool, String[] nodes) throws Exception {
		String[]	user = MxpiPartnerLibrary.user(token);
		return	user != null && Arrays.asList(user).subList(2, user.length).contains(tool);
	}
}
