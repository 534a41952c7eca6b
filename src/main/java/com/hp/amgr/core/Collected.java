package com.hp.amgr.core;

/**
 *
 * Base class for entities collected from a host.
 *
 */

public abstract class Collected
       extends Entity {

    /** The host this entity was collected from */

	Host where = null;

	public Collected() { super(); }
	
	public Collected(long when) { super(when); }

	public Collected(String name) { super(name); }

	public Collected(long when, String name) { super(when,name); }
	
	public Collected(long when, Host where) {
		super(when);
		this.where = where;
	}
	

}
