package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMNameSpace: the CIM server's URL
 * ("https://host:5989") and a namespace ("root/cimv2").
 */
public class CIMNameSpace {
	private final String	hostURL;
	private final String	nameSpace;

	public CIMNameSpace(String hostURL, String nameSpace) {
		this.hostURL = hostURL;
		this.nameSpace = nameSpace;
	}

	public String getHostURL() {
		return	hostURL;
	}

	public String getNameSpace() {
		return	nameSpace;
	}
}
