package org.snia.wbem.cim;

/*
 * Stand-in for the SNIA CIM Client's org.snia.wbem.cim.CIMValue.
 */
public class CIMValue {
	private final Object	value;

	public CIMValue(Object value, CIMDataType type) {
		this.value = value;
	}

	public Object getValue() {
		return	value;
	}
}
