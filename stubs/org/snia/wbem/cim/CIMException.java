package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMException: a CIM error id such as
 * CIM_ERR_ACCESS_DENIED or CIMCLIENT_ERR_CONNECTION_FAILED, and a message.
 */
public class CIMException extends Exception {
	private final String	id;

	public CIMException(String id, String message) {
		super(message);
		this.id = id;
	}

	public String getID() {
		return	id;
	}

	public String toString() {
		return	"CIMException " + id + ": " + getMessage();
	}
}
