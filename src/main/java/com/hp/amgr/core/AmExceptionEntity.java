/*
 * Abstract base for exceptions tied to an Entity, which subclasses supply and callers read back
 * through getEntity.
 */
package com.hp.amgr.core;

public abstract class AmExceptionEntity extends AmException {
	Entity entity = null;

	public AmExceptionEntity(Entity entity, String message) { super(message); this.entity = entity; }

	public AmExceptionEntity(Entity entity) { this.entity = entity; }
	
	public Entity getEntity() { return entity; }

}
