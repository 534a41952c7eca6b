package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMDataType. The stand-in client sends
 * every value as text, so the type carries nothing.
 */
public class CIMDataType {
	public static CIMDataType getPredefinedType(int type) {
		return	new CIMDataType();
	}
}
