/*
 * Entity exception subtype whose constructors hand the entity and optional message upward.
 */
package com.hp.amgr.core;

public class AmExceptionDuplicateEntity extends AmExceptionEntity {

	public AmExceptionDuplicateEntity(Entity entity, String message) { super(entity,message); }

	public AmExceptionDuplicateEntity(Entity entity) { super(entity); }

}
