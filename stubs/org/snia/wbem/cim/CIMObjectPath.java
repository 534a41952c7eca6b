package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMObjectPath: a class in a namespace.
 */
public class CIMObjectPath {
	private final String	objectName;
	private String			nameSpace;

	public CIMObjectPath(String objectName) {
		this.objectName = objectName;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getObjectName() {
		return	objectName;
	}

	public String getNameSpace() {
		return	nameSpace;
	}
}
