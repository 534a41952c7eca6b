/*
 * Entity exception subtype whose constructors pass the entity and optional message to
 * AmExceptionEntity.
 */
package com.hp.amgr.core;

public class AmExceptionMissingEntity extends AmExceptionEntity {

	public AmExceptionMissingEntity(Entity entity, String message) { super(entity,message); }

	public AmExceptionMissingEntity(Entity entity) { super(entity); }

}
