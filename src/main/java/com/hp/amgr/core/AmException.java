/*
 * Base checked exception for the core package, optionally carrying a message.
 */
package com.hp.amgr.core;

public class AmException extends Exception {

	public AmException() { super(); } 

	public AmException(String message) { super(message); }

}
