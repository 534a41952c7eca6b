package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMProperty: a named method parameter.
 */
public class CIMProperty {
	private final String	name;
	private final CIMValue	value;

	public CIMProperty(String name, CIMValue value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return	name;
	}

	public CIMValue getValue() {
		return	value;
	}
}
