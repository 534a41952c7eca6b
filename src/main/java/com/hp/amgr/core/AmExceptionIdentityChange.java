/*
 * Entity exception subtype whose constructors pass the entity and optional message to
 * AmExceptionEntity.
 */
package com.hp.amgr.core;

public class AmExceptionIdentityChange extends AmExceptionEntity {

	public AmExceptionIdentityChange(Entity entity, String message) { super(entity,message); }

	public AmExceptionIdentityChange(Entity entity) { super(entity); }

}
