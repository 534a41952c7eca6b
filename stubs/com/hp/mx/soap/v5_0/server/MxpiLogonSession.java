package com.hp.mx.soap.v5_0.server;

/*
 * Stand-in for HP SIM's com.hp.mx.soap.v5_0.server.MxpiLogonSession: validated when its token is a user's.
 */
public class MxpiLogonSession {
	private final boolean	validated;

	MxpiLogonSession(boolean validated) {
		this.validated = validated;
	}

	/* no client certificates here */
	public void setSSLMutualAuthenticationRequired(boolean required) {
	}

	public boolean getValidated() {
		return	validated;
	}
}
