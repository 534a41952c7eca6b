/*
 * Checked exception holding a String naming an object; the one-argument constructor sets no
 * message, so getMessage returns null.
 */
package com.hp.amgr.core;

public class AmExceptionDuplicateObject extends AmException {
	String object = null;

	public AmExceptionDuplicateObject(String object, String message) { super(message); this.object = object; }

	public AmExceptionDuplicateObject(String object) { this.object = object; }

}
